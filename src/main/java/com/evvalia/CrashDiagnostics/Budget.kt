package com.evvalia.CrashDiagnostics

/**
 * Byte-accurate line accumulator that keeps the assembled diagnostic string within a byte budget.
 *
 * Lines are appended whole and in order; once a line would exceed the ceiling the block is cut and
 * a single `marker` line is emitted at the end. The final string is at most `limit` bytes (UTF-8)
 * whenever `limit` leaves room for the marker line.
 */
internal class Budget(limit: Int) {
    private val marker = "… output truncated to fit the report budget"
    /**
     * The extra 1 reserves the marker's newline, so content plus marker stays within limit; e.g.
     * limit 1024 with the 45-byte marker leaves a ceiling of 978.
     */
    private val ceiling = maxOf(0, limit - marker.toByteArray(Charsets.UTF_8).size - 1)
    private var bytes = 0
    private var overflowed = false
    private val sb = StringBuilder()

    /** Append [s] followed by a newline. Ignored once the budget has overflowed (keeps the marker line
     * adjacent to the last line that fit). */
    fun line(s: String) {
        // Once one line is dropped, later shorter lines are refused too, so the output never skips
        // a line.
        if (overflowed) return
        val n = s.toByteArray(Charsets.UTF_8).size + 1
        if (bytes + n > ceiling) {
            overflowed = true
            return
        }
        sb.append(s).append('\n')
        bytes += n
    }

    fun build(): String {
        if (overflowed) sb.append(marker).append('\n')
        return sb.toString()
    }
}
