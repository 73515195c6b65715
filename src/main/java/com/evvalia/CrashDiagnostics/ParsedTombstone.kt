/*
 * Holds one parsed tombstone and derives two views from it: whether the parse looks usable, and a
 * one-line summary of the crashing thread's first frame.
 */
package com.evvalia.CrashDiagnostics

/** The parsed value object for one tombstone. */
data class ParsedTombstone(
    val arch: String,
    val buildFingerprint: String,
    val timestamp: String,
    val pid: Int,
    val tid: Int,
    val commandLine: String,
    val signal: TombstoneSignal?,
    val abortMessage: String,
    val causes: List<String>,
    val crashingThread: TombstoneThread?,
    val otherThreadNames: List<String>,
    val threadCount: Int,
    val truncated: Boolean,
) {
  /**
   * The parse counts as usable when it yields a signal or at least one thread.
   */
  val isPlausible: Boolean get() = signal != null || threadCount > 0

  /** `libfoo.so!symbol+off` for the top frame, or null. */
  val topFrame: String?
    get() {
      val f = crashingThread?.frames?.firstOrNull() ?: return null
      val lib = f.fileName.substringAfterLast('/').ifEmpty { "<unknown>" }
      // Without a symbol name, the relative pc is shown in hex; e.g. relPc 4096 gives 0x1000.
      val sym = f.functionName.ifEmpty { "0x${java.lang.Long.toHexString(f.relPc)}" }
      return "$lib!$sym+${f.functionOffset}"
    }
}
