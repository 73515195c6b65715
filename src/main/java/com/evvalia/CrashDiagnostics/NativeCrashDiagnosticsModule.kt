package com.evvalia.CrashDiagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * `NativeCrashDiagnostics` — reports the previous native crash of this app.
 *
 * Reads the most recent `ApplicationExitInfo` with reason `REASON_CRASH_NATIVE` via
 * `ActivityManager.getHistoricalProcessExitReasons` and slices a structured diagnosis out of the
 * attached tombstone (signal, fault address, abort message, crash thread and top frame). Requires
 * API 30; resolves null on older devices or when nothing usable is found.
 */
class NativeCrashDiagnosticsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val NAME = "NativeCrashDiagnostics"
    private const val TAG = "NativeCrashDiagnostics"
    // Max historical exit records to scan for a native crash record.
    private const val MAX_RECORDS = 10
    // Fallback only (tombstone in an unknown binary encoding): Base64 a small prefix of the raw bytes.
    private const val FALLBACK_RAW_BYTES = 3072
    // Upper clamp for the caller's requested byte budget.
    private const val ABSOLUTE_MAX_BYTES = 32 * 1024
    // Cap on how many raw tombstone bytes are read from the trace stream.
    private const val RAW_READ_CAP = 2 * 1024 * 1024
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun getLastNativeCrash(maxBytes: Int, promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        promise.resolve(null)
        return
      }
      val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      if (am == null) {
        promise.resolve(null)
        return
      }
      // Records come back newest first, so scanning at most MAX_RECORDS keeps the lookup bounded.
      val records = am.getHistoricalProcessExitReasons(reactApplicationContext.packageName, 0, MAX_RECORDS)
      // The crash record is the newest historical exit that reports REASON_CRASH_NATIVE (5).
      val info = records.firstOrNull { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
          ?: run {
            promise.resolve(null)
            return
          }

      // Requests below 1 KiB or above 32 KiB are clamped; e.g. a request of 0 becomes 1024 and one
      // of 100000 becomes 32768.
      val budget = maxBytes.coerceIn(1024, ABSOLUTE_MAX_BYTES)
      // A failure opening or reading the tombstone stream is treated as "no tombstone".
      val raw: ByteArray? =
          try {
            // traceInputStream may be null when no trace was recorded; the elvis-free chain then
            // yields null and resolves as "no crash".
            info.traceInputStream?.use { it.readAll(RAW_READ_CAP) }
          } catch (t: Throwable) {
            Log.w(TAG, "tombstone unreadable", t)
            null
          }
      if (raw == null || raw.isEmpty()) {
        promise.resolve(null)
        return
      }

      val out = Arguments.createMap()
      // The timestamp is sent as a string because the bridge map has no long type and milliseconds
      // overflow an Int.
      out.putString("timestamp", info.timestamp.toString())
      out.putString("description", info.description ?: "")
      out.putString("processName", info.processName ?: "")
      out.putInt("importance", info.importance)

      describe(raw, budget, out)
      promise.resolve(out)
    } catch (t: Throwable) {
      Log.e(TAG, "getLastNativeCrash failed", t)
      promise.resolve(null)
    }
  }

  /**
   * Fill [out] with a diagnosis of [raw]. A text tombstone is passed through, cut to [budget] bytes;
   * a proto tombstone is parsed into a formatted trace plus structured cause fields; on parse failure
   * a Base64 prefix of the raw bytes is returned instead.
   */
  private fun describe(raw: ByteArray, budget: Int, out: WritableMap) {
    if (TombstoneProtoParser.looksLikeText(raw)) {
      out.putString("format", "text")
      // The byte cut can split a multibyte UTF-8 sequence at the end; the decoder then substitutes
      // a replacement character there.
      out.putString("trace", String(raw, 0, minOf(raw.size, budget), Charsets.UTF_8))
      return
    }

    val t: ParsedTombstone? =
        try {
          TombstoneProtoParser.parse(raw)
        } catch (x: Throwable) {
          Log.w(TAG, "tombstone proto parse failed", x)
          null
        }

    if (t == null) {
      // Opaque/unknown binary we couldn't parse: Base64-prefix the raw bytes.
      out.putString("format", "base64")
      // Only the first FALLBACK_RAW_BYTES are encoded; rawBytes reports the full size so the
      // caller can tell how much was left out.
      out.putString("trace", Base64.encodeToString(raw.copyOf(minOf(raw.size, FALLBACK_RAW_BYTES)), Base64.NO_WRAP))
      out.putInt("rawBytes", raw.size)
      return
    }

    out.putString("format", "proto")
    // The budget bounds only the trace; the structured fields below come in addition to it.
    out.putString("trace", TombstoneProtoParser.format(t, budget))

    // Structured cause fields; empty values are omitted.
    out.putInt("crashTid", t.tid)
    out.putInt("threadCount", t.threadCount)
    out.putBoolean("truncated", t.truncated)
    if (t.arch.isNotEmpty()) out.putString("arch", t.arch)
    if (t.buildFingerprint.isNotEmpty()) out.putString("buildFingerprint", t.buildFingerprint)
    if (t.abortMessage.isNotEmpty()) out.putString("abortMessage", t.abortMessage)
    if (t.causes.isNotEmpty()) out.putString("cause", t.causes.joinToString("; "))
    val s = t.signal
    if (s != null) {
      out.putInt("signalNumber", s.number)
      out.putInt("signalCode", s.code)
      if (s.name.isNotEmpty()) out.putString("signalName", s.name)
      if (s.codeName.isNotEmpty()) out.putString("signalCodeName", s.codeName)
      if (s.hasFaultAddress) out.putString("faultAddress", TombstoneProtoParser.compactHex(s.faultAddress))
    }
    t.crashingThread?.let {
      if (it.name.isNotEmpty()) out.putString("crashThreadName", it.name)
      out.putInt("frameCount", it.frames.size)
    }
    t.topFrame?.let { out.putString("topFrame", it) }
  }

  /** Read up to [cap] bytes, bounding both the read and the retained buffer (no full read-then-discard). */
  private fun InputStream.readAll(cap: Int): ByteArray {
    val out = ByteArrayOutputStream(minOf(cap, 64 * 1024))
    val buf = ByteArray(16 * 1024)
    var remaining = cap
    while (remaining > 0) {
      val want = minOf(buf.size, remaining)
      val n = read(buf, 0, want)
      // A read of 0 with a nonzero request is treated as end of stream, so a stream that keeps
      // returning 0 cannot loop forever.
      if (n <= 0) break
      out.write(buf, 0, n)
      // remaining never goes below zero because each read asks for at most remaining bytes.
      remaining -= n
    }
    return out.toByteArray()
  }
}
