@file:JvmName("TombstoneProtoParserKt")

package com.evvalia.CrashDiagnostics

internal const val WIRE_VARINT = 0
/**
 * A field of this wire type is 8 bytes long and is stepped over whole when skipped.
 */
private const val WIRE_FIXED64 = 1
internal const val WIRE_LENGTH = 2
/**
 * A field of this wire type is 4 bytes long and is stepped over whole when skipped.
 */
private const val WIRE_FIXED32 = 5

// Upper bound on frames kept for the crashing thread.
internal const val MAX_FRAMES = 64

// Longer function names are cut to this many characters in a frame line.
internal const val MAX_SYMBOL_CHARS = 140

// Architecture names, indexed by the tombstone's arch value.
internal val ARCH_NAMES =
    arrayOf("ARM32", "ARM64", "X86", "X86_64", "RISCV64", "NONE")

// Fallback names for common signal numbers.
internal val SIGNAL_NAMES = mapOf(
    4 to "SIGILL", 5 to "SIGTRAP", 6 to "SIGABRT", 7 to "SIGBUS",
    8 to "SIGFPE", 11 to "SIGSEGV", 13 to "SIGPIPE", 31 to "SIGSYS"
)

/**
 * Replaces anything that is not printable 7-bit ASCII with '.', and hard-caps
 * values longer than [max], marking the cut with an ellipsis.
 */
internal fun sanitize(raw: String, max: Int = 512): String {
    // The capacity matches the kept length; the ellipsis added after a cut may grow the buffer by
    // one.
    val out = StringBuilder(minOf(raw.length, max))
    val n = minOf(raw.length, max)
    for (i in 0 until n) {
        val c = raw[i]
        out.append(if (c.code in 0x20..0x7E) c else '.')
    }
    if (raw.length > max) out.append('…')
    return out.toString()
}
