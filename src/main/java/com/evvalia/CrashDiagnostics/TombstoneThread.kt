/*
 * Immutable record of one thread's id, name, registers, stack frames and notes.
 */
package com.evvalia.CrashDiagnostics

data class TombstoneThread(
    val id: Int,
    val name: String,
    val registers: List<TombstoneRegister>,
    val frames: List<TombstoneFrame>,
    val notes: List<String>,
)
