package com.evvalia.CrashDiagnostics

/** Stackless signal that the proto tombstone data ends early. */
internal class ProtoTruncated : Exception(null, null, false, false)
