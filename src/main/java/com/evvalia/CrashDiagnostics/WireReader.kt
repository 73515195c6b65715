package com.evvalia.CrashDiagnostics

import kotlin.text.Charsets

/**
 * Bounds-checked protobuf wire reader over a byte range of a shared buffer (no sub-array copies).
 * Throws [ProtoTruncated] on any malformed/short input instead of reading out of bounds.
 *
 * A length-delimited sub-message may claim more bytes than actually remain. [readLengthDelimited]
 * throws in that case by default; with [clampOnOverrun]=true it clamps the sub-message to the
 * remaining bytes and records the clamp in [clamped].
 */
internal class WireReader(
    private val buf: ByteArray,
    var pos: Int,
    val end: Int,
) {
    /** Set when a sub-message length overran and was clamped (clampOnOverrun=true only). */
    var clamped: Boolean = false
        private set

    fun hasMore(): Boolean = pos < end

    private fun byte(): Int {
        if (pos >= end) throw ProtoTruncated()
        return buf[pos++].toInt() and 0xFF
    }

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        // Ten groups of 7 bits cover a 64-bit varint, so a longer run of continuation bytes is
        // treated as malformed rather than looping on.
        while (shift < 70) {
            val b = byte()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
        throw ProtoTruncated()
    }

    /** Returns field tag, or 0 at end. */
    fun readTag(): Int {
        if (!hasMore()) return 0
        // A tag of 0 is not a valid field number, so callers can use 0 as the end marker.
        return readVarint().toInt()
    }

    /** Reads a length-delimited sub-message (bounds-checked against the parent). */
    fun readLengthDelimited(clampOnOverrun: Boolean = false): WireReader {
        val len = readVarint()
        if (len < 0) throw ProtoTruncated()
        var l = len
        val remaining = (end - pos).toLong()
        // Comparing in Long keeps a huge claimed length from wrapping to a negative Int before the
        // check.
        if (l > remaining) {
            if (!clampOnOverrun) throw ProtoTruncated()
            clamped = true
            l = remaining
        }
        val subStart = pos
        pos += l.toInt()
        // The child is flagged when its own bytes were cut short, and the parent flag is also set,
        // so callers can detect the clamp at either level.
        return WireReader(buf, subStart, subStart + l.toInt()).also { sub ->
            if (l != len) sub.clamped = true
        }
    }

    fun readString(): String {
        val len = readVarint()
        // The length is checked against the remaining bytes before the decode, so an oversized
        // length fails cleanly instead of reading past the range.
        if (len < 0 || len > (end - pos)) throw ProtoTruncated()
        val s = String(buf, pos, len.toInt(), Charsets.UTF_8)
        pos += len.toInt()
        return sanitize(s)
    }

    /** Advance past a field of [wireType] without interpreting it. */
    fun skip(wireType: Int) {
        when (wireType) {
            WIRE_VARINT -> readVarint()
            WIRE_FIXED64 -> advance(8)
            WIRE_FIXED32 -> advance(4)
            WIRE_LENGTH -> {
                val len = readVarint()
                if (len < 0 || len > (end - pos)) throw ProtoTruncated()
                pos += len.toInt()
            }
            else -> throw ProtoTruncated()
        }
    }

    private fun advance(n: Int) {
        if (end - pos < n) throw ProtoTruncated()
        pos += n
    }
}
