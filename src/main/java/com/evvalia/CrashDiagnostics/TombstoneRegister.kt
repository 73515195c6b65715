/*
 * Holds one decoded register: its name and raw 64-bit value.
 */
package com.evvalia.CrashDiagnostics

data class TombstoneRegister(
    val name: String,
    val value: Long
)
