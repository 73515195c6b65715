package com.evvalia.CrashDiagnostics

/** A single stack frame inside a thread. */
data class TombstoneFrame(
    val relPc: Long,
    val pc: Long,
    val functionName: String,
    val functionOffset: Long,
    val fileName: String,
    val buildId: String
)
