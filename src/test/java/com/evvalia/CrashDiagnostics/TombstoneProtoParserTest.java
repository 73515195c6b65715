/*
 * Checks the on-device tombstone decoder end to end. A proto-encoded tombstone built by Proto is
 * parsed into a ParsedTombstone and its fields are compared. format then renders it as text under
 * a byte budget. Further cases cover a message cut short, bytes with neither signal nor thread,
 * telling text from proto, and the marker line added when the budget is small.
 */
package com.evvalia.CrashDiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class TombstoneProtoParserTest {

  @Test
  public void decodesTheCrashFromAProtoTombstone() {
    ParsedTombstone t = TombstoneProtoParser.INSTANCE.parse(Proto.tombstone());

    assertEquals("ARM64", t.getArch());
    assertEquals(1240, t.getTid());
    assertEquals("SIGSEGV", t.getSignal().getName());
    assertEquals(0xdead, t.getSignal().getFaultAddress());
    assertEquals("boom", t.getAbortMessage());
    assertEquals(Collections.singletonList("null pointer dereference"), t.getCauses());
    assertEquals("RenderThread", t.getCrashingThread().getName());
    assertEquals(2, t.getCrashingThread().getFrames().size());
    assertEquals(Collections.singletonList(new TombstoneRegister("x0", 0x1a0)), t.getCrashingThread().getRegisters());
    // Only the one other thread is listed here, while getThreadCount also counts the crashing
    // thread, which gives 2.
    assertEquals(Collections.singletonList("1234 main"), t.getOtherThreadNames());
    assertEquals(2, t.getThreadCount());
    assertFalse(t.getTruncated());
    assertEquals("libapp.so!crash_here+16", t.getTopFrame());

    // A 4096-byte budget is large enough that nothing is cut, so the whole rendered trace can be
    // searched.
    String text = TombstoneProtoParser.INSTANCE.format(t, 4096);
    assertTrue(text, text.contains("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x000000000000dead"));
    assertTrue(text, text.contains("  #00 pc 0000000000001000  /data/app/lib/arm64/libapp.so (crash_here+16) (BuildId: b1d)"));
    assertTrue(text, text.contains("x0  00000000000001a0"));
  }

  @Test
  public void aMessageCutShortKeepsWhatCameBeforeAndIsMarkedTruncated() {
    byte[] whole = Proto.tombstone();
    // Dropping the last 40 bytes cuts off the end of the message. Fields decoded before the cut,
    // such as the abort message and the thread name, still come through.
    ParsedTombstone t = TombstoneProtoParser.INSTANCE.parse(Arrays.copyOf(whole, whole.length - 40));

    assertTrue(t.getTruncated());
    assertEquals("boom", t.getAbortMessage());
    assertEquals("RenderThread", t.getCrashingThread().getName());
    assertTrue(TombstoneProtoParser.INSTANCE.format(t, 4096).contains("(tombstone was truncated; the parse above is partial)"));
  }

  @Test
  public void bytesWithNeitherSignalNorThreadAreNotATombstone() {
    // Only a varint field and a string field are set. The parse finds neither signal nor thread,
    // so it returns null rather than an empty tombstone.
    assertNull(TombstoneProtoParser.INSTANCE.parse(new Proto().varint(5, 1).string(14, "only a message").build()));
  }

  @Test
  public void textIsToldFromProto() {
    assertTrue(TombstoneProtoParser.INSTANCE.looksLikeText(
        "*** *** *** *** ***\nBuild fingerprint: 'x'\npid: 1, tid: 1\n".getBytes(StandardCharsets.UTF_8)));
    assertFalse(TombstoneProtoParser.INSTANCE.looksLikeText(Proto.tombstone()));
    // One embedded NUL byte is enough to reject otherwise printable text, and an empty array does
    // not count as text either.
    assertFalse(TombstoneProtoParser.INSTANCE.looksLikeText("text with a \0 NUL".getBytes(StandardCharsets.UTF_8)));
    assertFalse(TombstoneProtoParser.INSTANCE.looksLikeText(new byte[0]));
  }

  @Test
  public void theFormattedTraceIsCutToTheBudgetWithAMarkerLine() {
    ParsedTombstone t = TombstoneProtoParser.INSTANCE.parse(Proto.tombstone());
    // A budget of 200 bytes is far below the size of the full trace, so format has to cut it.
    String text = TombstoneProtoParser.INSTANCE.format(t, 200);

    // The limit is counted in UTF-8 bytes, and the marker's ellipsis alone takes three of them.
    // The cut therefore has to leave room for the whole marker within the 200.
    assertTrue(text.getBytes(StandardCharsets.UTF_8).length <= 200);
    assertTrue(text, text.endsWith("\n… output truncated to fit the report budget\n"));
    assertTrue(text, text.startsWith("*** tombstone (proto, decoded on-device) ***\nsignal 11"));
  }
}
