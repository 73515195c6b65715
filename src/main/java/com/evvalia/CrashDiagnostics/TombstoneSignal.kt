/*
 * Holds a decoded tombstone signal, its code, and optional fault address.
 */
package com.evvalia.CrashDiagnostics

data class TombstoneSignal(
    val number: Int,
    val name: String,
    val code: Int,
    val codeName: String,
    val hasFaultAddress: Boolean,
    val faultAddress: Long
)
