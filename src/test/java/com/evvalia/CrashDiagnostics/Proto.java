/*
 * Builds protobuf wire-format bytes by appending each field to one buffer in call order. A message
 * is nested by building it first and passing it to message(), which writes it length-prefixed.
 * Every number, tags included, goes out as a base-128 varint through raw(). tombstone() uses it to
 * make the sample that NativeCrashDiagnosticsTest decodes.
 */
package com.evvalia.CrashDiagnostics;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes protobuf wire format, for the tombstones the tests (and the example) feed the parser. */
public final class Proto {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public Proto varint(int field, long value) {
    tag(field, 0);
    raw(value);
    return this;
  }

  public Proto string(int field, String value) {
    return bytes(field, value.getBytes(StandardCharsets.UTF_8));
  }

  public Proto message(int field, Proto message) {
    return bytes(field, message.build());
  }

  public Proto bytes(int field, byte[] value) {
    tag(field, 2);
    raw(value.length);
    out.write(value, 0, value.length);
    return this;
  }

  public byte[] build() {
    return out.toByteArray();
  }

  private void tag(int field, int wireType) {
    // Field 16 with wire type 2 makes tag 16 × 8 + 2 = 130, written as the two bytes 0x82 0x01.
    raw((field << 3) | wireType);
  }

  private void raw(long v) {
    // 300 goes out as 0xAC 0x02: the low seven bits come first, and the high bit marks that more
    // bytes follow. The unsigned shift makes a negative value end after ten bytes.
    while ((v & ~0x7FL) != 0) {
      out.write((int) ((v & 0x7F) | 0x80));
      v >>>= 7;
    }
    out.write((int) v);
  }

  /**
   * A SIGSEGV tombstone of pid 1234 whose thread 1240 "RenderThread" crashed in libapp.so, with an
   * abort message, a cause, one register and two frames, beside the "main" thread.
   */
  static byte[] tombstone() {
    Proto crashed = new Proto().varint(1, 1240).string(2, "RenderThread")
        .message(3, new Proto().string(1, "x0").varint(2, 0x1a0))
        .message(4, new Proto().varint(1, 0x1000).varint(2, 0x7f001000L).string(4, "crash_here")
            .varint(5, 16).string(6, "/data/app/lib/arm64/libapp.so").string(8, "b1d"))
        .message(4, new Proto().varint(1, 0x2000).string(6, "/system/lib64/libc.so"));
    return new Proto()
        .varint(1, 1).string(2, "evvalia/phone:15/user").string(4, "2026-12-01 10:00:00")
        .varint(5, 1234).varint(6, 1240).string(9, "com.evvalia")
        .message(10, new Proto().varint(1, 11).string(2, "SIGSEGV").varint(3, 1).string(4, "SEGV_MAPERR")
            .varint(8, 1).varint(9, 0xdead))
        .string(14, "boom")
        .message(15, new Proto().string(1, "null pointer dereference"))
        .message(16, new Proto().varint(1, 1240).message(2, crashed))
        .message(16, new Proto().varint(1, 1234).message(2, new Proto().varint(1, 1234).string(2, "main")))
        .build();
  }
}
