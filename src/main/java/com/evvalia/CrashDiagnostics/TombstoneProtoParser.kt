/*
 * Decodes a protobuf-encoded tombstone from raw bytes into a ParsedTombstone and renders it as a
 * text report. parse walks the top-level fields once, collecting scalar values and recording the
 * byte ranges of thread-map entries. It then revisits those ranges once the crashing tid is known,
 * decoding one thread in full and only the names of the others. Each nested message has its own
 * small decoder that stops at a zero tag and keeps whatever it has read if a ProtoTruncated is
 * thrown, so partial input still yields a result. format and formatFrame turn the decoded values
 * into lines written through a Budget, and both share the hex helpers at the end.
 */
package com.evvalia.CrashDiagnostics

/**
 * Protobuf wire types as carried in the low three bits of a tag; every decoder below compares
 * against these.
 */
internal const val WIRE_VARINT = 0
internal const val WIRE_FIXED64 = 1
internal const val WIRE_LENGTH = 2
internal const val WIRE_FIXED32 = 5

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
    // Both the capacity and the loop bound use the capped length. A 600-character input has only
    // its first 512 characters scanned and gets an ellipsis appended, giving 513 characters; a
    // bell character between 'a' and 'b' becomes 'a.b'.
    val out = StringBuilder(minOf(raw.length, max))
    val n = minOf(raw.length, max)
    for (i in 0 until n) {
        val c = raw[i]
        out.append(if (c.code in 0x20..0x7E) c else '.')
    }
    if (raw.length > max) out.append('…')
    return out.toString()
}

/**
 * Dependency-free decoder for the `Tombstone` protocol buffer.
 *
 * Wire tags are decoded directly against the expected field numbers; unknown
 * fields are skipped generically by wire type.
 *
 * Truncated input ends the walk with [truncated] = true instead of throwing
 * (see WireReader).
 */
object TombstoneProtoParser {
    /** True when a buffer looks like a text tombstone rather than proto bytes. */
    fun looksLikeText(bytes: ByteArray): Boolean {
        // Only the first 1024 bytes are sampled, and an empty buffer is not treated as text.
        val n = minOf(bytes.size, 1024)
        if (n == 0) return false
        var texty = 0
        for (i in 0 until n) {
            val b = bytes[i].toInt() and 0xFF
            when {
                // A single NUL byte decides for binary at once, whatever has been counted so far.
                b == 0 -> return false
                // Tab, LF, CR and printable ASCII count as texty, and other bytes are simply not
                // counted. At least 95 percent must be texty, so a 1000-byte sample needs 950;
                // integer multiplication avoids rounding.
                b == 0x09 || b == 0x0A || b == 0x0D || b in 0x20..0x7E -> texty++
            }
        }
        // Proto payloads open with a field tag byte (field*8|wiretype), which is
        // usually a control byte, so they are far from mostly-printable ASCII.
        return texty * 100 >= n * 95
    }

    /**
     * Returns null when the decoded fields fail isPlausible, so a caller can fall back to
     * treating the bytes another way.
     */
    fun parse(bytes: ByteArray): ParsedTombstone? {
        // Every field starts at an empty or zero default, so a field absent from the message keeps
        // that default. Singular fields take their last occurrence, while cmdLine and causes
        // collect every occurrence.
        var arch = ""; var fingerprint = ""; var timestamp = ""
        var pid = 0; var tid = 0; val cmdLine = ArrayList<String>(4)
        var signal: TombstoneSignal? = null
        var abortMessage = ""; val causes = ArrayList<String>(2)
        var truncated = false
        val threadRanges = ArrayList<IntArray>(64) // regions of repeated `threads` map entries

        // Thread entries are only located here, not decoded, because choosing the crashing thread
        // needs tid, and tid may be read after them.
        val r = WireReader(bytes, 0, bytes.size)
        // Pass 1: walk top-level fields; collect scalars, record thread entries by region.
        try {
            while (true) {
                val tag = r.readTag()
                // A zero tag ends the walk; no valid protobuf field has number 0.
                if (tag == 0) break
                // Tag 82 (0x52), for example, splits into field 10 and wire type 2, which is the
                // signal message.
                val field = tag ushr 3; val wire = tag and 7
                when {
                    // Arch value 1 maps to ARM64, and a value outside the table, say 9, becomes
                    // 'arch(9)'. toInt keeps only the low 32 bits of the varint.
                    field == 1 && wire == WIRE_VARINT -> arch = ARCH_NAMES.getOrElse(r.readVarint().toInt()) { "arch(${it})" }
                    field == 2 && wire == WIRE_LENGTH -> fingerprint = r.readString()
                    field == 4 && wire == WIRE_LENGTH -> timestamp = r.readString()
                    field == 5 && wire == WIRE_VARINT -> pid = r.readVarint().toInt()
                    field == 6 && wire == WIRE_VARINT -> tid = r.readVarint().toInt()
                    // Arguments accumulate in order and are later joined with single spaces, so
                    // 'app_process' and '--zygote' become 'app_process --zygote'.
                    field == 9 && wire == WIRE_LENGTH -> cmdLine.add(r.readString())
                    field == 10 && wire == WIRE_LENGTH -> signal = parseSignal(r.readLengthDelimited())
                    field == 14 && wire == WIRE_LENGTH -> abortMessage = r.readString()
                    field == 15 && wire == WIRE_LENGTH -> {
                        // Causes whose message decodes as empty are dropped.
                        val c = parseCause(r.readLengthDelimited()); if (c.isNotEmpty()) causes.add(c)
                    }
                    field == 16 && wire == WIRE_LENGTH -> {
                        // The region is recorded even when flagged clamped, so a thread map that
                        // was cut short still gets a partial decode in pass 2, and the whole
                        // result is marked truncated.
                        val region = r.readLengthDelimited(clampOnOverrun = true)
                        if (region.clamped) truncated = true
                        threadRanges.add(intArrayOf(region.pos, region.end))
                    }
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) {
            // Truncation only stops pass 1; thread regions recorded before it are still decoded
            // below.
            truncated = true
        }

        // Pass 2: parse `threads` map entries lazily — full detail for the crashing
        // thread (crashed thread == key), names only for everyone else.
        var crashingThread: TombstoneThread? = null
        // At most 16 other names are kept, each formatted as 'id name'; threads with an empty name
        // are left out.
        val otherNames = ArrayList<String>(8)
        for (range in threadRanges) {
            try {
                // An entry with no value field yields null and is skipped. It still counts toward
                // threadCount, which is the number of recorded regions.
                val entry = readMapEntry(bytes, range[0], range[1]) ?: continue
                if (entry.clamped) truncated = true
                val namesOnly = WireReader(bytes, entry.start, entry.end)
                // The probe decodes only id and name. It matches when either the map key or the
                // thread's own id equals tid.
                val probe = parseThread(namesOnly, namesOnly = true)
                if (entry.key == tid || probe.id == tid) {
                    // A fresh reader is built over the same range because the probe's reader has
                    // already been consumed.
                    crashingThread = parseThread(WireReader(bytes, entry.start, entry.end), namesOnly = false)
                } else if (otherNames.size < 16 && probe.name.isNotEmpty()) {
                    otherNames.add("${probe.id} ${probe.name}")
                }
            } catch (_: ProtoTruncated) {
                // A mangled entry should not sink the whole report.
                truncated = true
            }
        }

        return ParsedTombstone(
            arch, fingerprint, timestamp, pid, tid, cmdLine.joinToString(" "),
            signal, abortMessage, causes, crashingThread, otherNames, threadRanges.size, truncated
        ).takeIf { it.isPlausible }
    }

    // tombstone.proto map<int32, Thread> threads: entry{ key=1: int32, value=2: Thread }
    private class MapEntry(val key: Int, val start: Int, val end: Int, val clamped: Boolean)

    /**
     * Reads one map entry's key and locates its value without parsing it. The key stays 0 if
     * absent, and a missing value returns null. Nothing is caught here, so a ProtoTruncated
     * reaches the handler in parse.
     */
    private fun readMapEntry(buf: ByteArray, start: Int, end: Int): MapEntry? {
        val r = WireReader(buf, start, end)
        var key = 0; var vStart = 0; var vEnd = 0; var haveValue = false
        while (true) {
            val tag = r.readTag()
            if (tag == 0) break
            val field = tag ushr 3; val wire = tag and 7
            when {
                field == 1 && wire == WIRE_VARINT -> key = r.readVarint().toInt()
                field == 2 && wire == WIRE_LENGTH -> {
                    val region = r.readLengthDelimited(clampOnOverrun = true)
                    vStart = region.pos; vEnd = region.end; haveValue = true
                }
                else -> r.skip(wire)
            }
        }
        /**
         * The reader's clamped state travels with the entry so that parse can mark the result
         * truncated.
         */
        return if (haveValue) MapEntry(key, vStart, vEnd, r.clamped) else null
    }

    // tombstone.proto Signal { signo=1, name=2, code=3, code_name=4, has_fault_address=8, fault_address=9 }
    private fun parseSignal(r: WireReader): TombstoneSignal {
        var signo = 0; var code = 0; var name = ""; var codeName = ""
        // The fault flag and the address are kept separately, so an address of 0 is still printed
        // when the flag is set.
        var hasFault = false; var faultAddress = 0L
        try {
            while (true) {
                val tag = r.readTag()
                if (tag == 0) break
                val field = tag ushr 3; val wire = tag and 7
                when {
                    field == 1 && wire == WIRE_VARINT -> signo = r.readVarint().toInt()
                    field == 2 && wire == WIRE_LENGTH -> name = r.readString()
                    field == 3 && wire == WIRE_VARINT -> code = r.readVarint().toInt()
                    field == 4 && wire == WIRE_LENGTH -> codeName = r.readString()
                    // Any nonzero varint counts as true.
                    field == 8 && wire == WIRE_VARINT -> hasFault = r.readVarint() != 0L
                    field == 9 && wire == WIRE_VARINT -> faultAddress = r.readVarint()
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) { /* keep what we have */ }
        // The fallback applies only when the message carried no name. Signo 11 with no name gives
        // SIGSEGV, while an unlisted number such as 99 gives an empty name.
        return TombstoneSignal(signo, name.ifEmpty { SIGNAL_NAMES[signo].orEmpty() }, code, codeName, hasFault, faultAddress)
    }

    /**
     * Returns the cause's field-1 message (the last one if it is repeated) or an empty string,
     * which parse then discards.
     */
    private fun parseCause(r: WireReader): String {
        var msg = ""
        try {
            while (true) {
                val tag = r.readTag()
                if (tag == 0) break
                val field = tag ushr 3; val wire = tag and 7
                when {
                    field == 1 && wire == WIRE_LENGTH -> msg = r.readString()
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) { /* keep what we have */ }
        return msg
    }

    private fun parseThread(r: WireReader, namesOnly: Boolean): TombstoneThread {
        var id = 0; var name = ""
        // With namesOnly, fields 3, 4 and 7 fail their guards and fall through to the generic
        // skip. The probe therefore allocates no register or frame storage and decodes only id and
        // name.
        val registers = ArrayList<TombstoneRegister>(if (namesOnly) 0 else 34)
        val frames = ArrayList<TombstoneFrame>(if (namesOnly) 0 else 32)
        val notes = ArrayList<String>(2)
        try {
            while (true) {
                val tag = r.readTag()
                if (tag == 0) break
                val field = tag ushr 3; val wire = tag and 7
                when {
                    field == 1 && wire == WIRE_VARINT -> id = r.readVarint().toInt()
                    field == 2 && wire == WIRE_LENGTH -> name = r.readString()
                    field == 3 && wire == WIRE_LENGTH && !namesOnly ->
                        registers.add(parseRegister(r.readLengthDelimited()))
                    field == 4 && wire == WIRE_LENGTH && !namesOnly -> {
                        // Frames past MAX_FRAMES are skipped.
                        if (frames.size < MAX_FRAMES) frames.add(parseFrame(r.readLengthDelimited()))
                        else r.skip(wire)
                    }
                    // Notes are kept in order, and format prints them before the backtrace.
                    field == 7 && wire == WIRE_LENGTH && !namesOnly -> notes.add(r.readString())
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) { /* keep what we have */ }
        return TombstoneThread(id, name, registers, frames, notes)
    }

    private fun parseRegister(r: WireReader): TombstoneRegister {
        var name = ""; var u64 = 0L
        try {
            while (true) {
                val tag = r.readTag()
                if (tag == 0) break
                val field = tag ushr 3; val wire = tag and 7
                when {
                    field == 1 && wire == WIRE_LENGTH -> name = r.readString()
                    // The value is an unsigned 64-bit varint held in a Long. Values at or above
                    // 2^63 appear negative here but print as full unsigned hex through hexBare.
                    field == 2 && wire == WIRE_VARINT -> u64 = r.readVarint()
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) { /* keep what we have */ }
        return TombstoneRegister(name, u64)
    }

    // Tombstone.Thread.Frame { rel_pc=1, pc=2, function_name=4, function_offset=5, file_name=6, build_id=8 }
    private fun parseFrame(r: WireReader): TombstoneFrame {
        // Only the listed fields are read and any other field is skipped. pc is decoded, but the
        // frame line prints relPc.
        var relPc = 0L; var pc = 0L; var functionName = ""; var functionOffset = 0L
        var fileName = ""; var buildId = ""
        try {
            while (true) {
                val tag = r.readTag()
                if (tag == 0) break
                val field = tag ushr 3; val wire = tag and 7
                when {
                    field == 1 && wire == WIRE_VARINT -> relPc = r.readVarint()
                    field == 2 && wire == WIRE_VARINT -> pc = r.readVarint()
                    field == 4 && wire == WIRE_LENGTH -> functionName = r.readString()
                    field == 5 && wire == WIRE_VARINT -> functionOffset = r.readVarint()
                    field == 6 && wire == WIRE_LENGTH -> fileName = r.readString()
                    field == 8 && wire == WIRE_LENGTH -> buildId = r.readString()
                    else -> r.skip(wire)
                }
            }
        } catch (_: ProtoTruncated) { /* keep what we have */ }
        return TombstoneFrame(relPc, pc, functionName, functionOffset, fileName, buildId)
    }

    /**
     * Renders the decoded tombstone as an AOSP-style text block, written through
     * a [Budget] of [budgetBytes].
     */
    fun format(t: ParsedTombstone, budgetBytes: Int): String {
        // Lines are emitted in a fixed order: signal, abort message, causes, process line and
        // build. Then comes either the crashing thread or a not-found notice, and finally the
        // truncation note.
        val out = Budget(budgetBytes)
        out.line("*** tombstone (proto, decoded on-device) ***")
        val sig = t.signal
        if (sig != null) {
            val name = if (sig.name.isNotEmpty()) " (${sig.name})" else ""
            val code = if (sig.codeName.isNotEmpty()) " (${sig.codeName})" else ""
            // Signo 11 named SIGSEGV, code 1 with no code name, and fault address 0x10 give
            // 'signal 11 (SIGSEGV), code 1, fault addr 0x0000000000000010'.
            val fault = if (sig.hasFaultAddress) ", fault addr ${hex16(sig.faultAddress)}" else ""
            out.line("signal ${sig.number}$name, code ${sig.code}$code$fault")
        } else {
            out.line("signal: <absent from tombstone>")
        }
        if (t.abortMessage.isNotEmpty()) out.line("abort message: '${t.abortMessage}'")
        for (c in t.causes) out.line("cause: $c")

        val procLine = buildString {
            append("pid: ${t.pid}, tid: ${t.tid}")
            if (t.arch.isNotEmpty()) append(", arch: ${t.arch}")
            if (t.commandLine.isNotEmpty()) append(", cmd: ${t.commandLine}")
        }
        out.line(procLine)
        if (t.buildFingerprint.isNotEmpty()) out.line("build: ${t.buildFingerprint}")

        val thread = t.crashingThread
        if (thread != null) {
            out.line("")
            out.line("thread ${thread.id} '${thread.name}' (crashed)")
            for (note in thread.notes) out.line("  note: $note")
            out.line("backtrace:")
            if (thread.frames.isEmpty()) out.line("  <no frames recorded>")
            thread.frames.forEachIndexed { i, f -> out.line(formatFrame(i, f)) }
            if (thread.registers.isNotEmpty()) {
                out.line("registers:")
                // Registers print four per line, so 34 registers make nine lines with the last
                // holding two. Each name is padded to three characters, so 'x0' becomes 'x0 '.
                for (chunk in thread.registers.chunked(4)) {
                    out.line("  " + chunk.joinToString("  ") { "${it.name.padEnd(3)} ${hexBare(it.value)}" })
                }
            }
        } else {
            // When there is no crashing thread, the notice blames truncation if it is set;
            // otherwise it shows the count of recorded thread regions.
            if (t.truncated) {
                out.line("crashing thread tid=${t.tid} NOT RECOVERED (message truncated before the thread map)")
            } else {
                out.line("crashing thread tid=${t.tid} NOT PRESENT in tombstone (${t.threadCount} threads)")
            }
            // Only the first 8 of the up to 16 collected names are printed.
            for (n in t.otherThreadNames.take(8)) out.line("  other thread: $n")
        }

        if (t.truncated) out.line("(tombstone was truncated; the parse above is partial)")
        return out.build()
    }

    private fun formatFrame(index: Int, f: TombstoneFrame): String {
        // Index 3 becomes '03'. With at most 64 frames, the index never needs more than two
        // digits.
        val idx = index.toString().padStart(2, '0')
        val mapName = f.fileName.ifEmpty { "<anonymous>" }
        val symbol = if (f.functionName.isEmpty()) ""
        else {
            // A 200-character function name keeps its first 140 characters plus an ellipsis.
            val fn = if (f.functionName.length > MAX_SYMBOL_CHARS)
                f.functionName.take(MAX_SYMBOL_CHARS) + "…" else f.functionName
            " ($fn+${f.functionOffset})"
        }
        val buildId = if (f.buildId.isEmpty()) "" else " (BuildId: ${f.buildId})"
        // relPc 0x1a2b prints as 0000000000001a2b.
        return "  #$idx pc ${hexBare(f.relPc)}  $mapName$symbol$buildId"
    }

    /**
     * Long.toHexString treats the value as unsigned and gives at most 16 digits, so padding only
     * ever adds leading zeros; -1 prints as sixteen f's.
     */
    private fun hexBare(v: Long) = java.lang.Long.toHexString(v).padStart(16, '0')
    private fun hex16(v: Long) = "0x" + hexBare(v)
    /**
     * Unlike hex16, this adds no padding, so 16 prints as 0x10.
     */
    fun compactHex(v: Long) = "0x" + java.lang.Long.toHexString(v)
}
