/*
 * Feeds exit records to NativeCrashDiagnosticsModule through Robolectric's ActivityManager shadow
 * and checks the map its getLastNativeCrash promise resolves with. Each test records exits with
 * recordExit. It then calls lastCrash, which passes a byte budget and requires the promise to have
 * settled before the call returns. The cases cover a protobuf tombstone from Proto, a text
 * tombstone, bytes that are neither, and three exits that resolve null.
 */
package com.evvalia.CrashDiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.util.Base64;
import com.evvalia.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashDiagnosticsTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  /**
   * Taken from the package's list, item 0, the same path React Native follows to create the
   * module.
   */
  private final NativeCrashDiagnosticsModule module =
      (NativeCrashDiagnosticsModule) new NativeCrashDiagnosticsPackage().createNativeModules(context).get(0);

  /**
   * Fixed timestamp, description, process name and importance let the resolved map be compared
   * field by field; a null trace records the exit without any stream.
   */
  private void recordExit(int reason, byte[] trace) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setReason(reason).setTimestamp(1_765_000_000_123L).setDescription("crash")
        .setProcessName("com.evvalia").setImportance(100)
        .setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace)).build());
  }

  private ReadableMap lastCrash(int maxBytes) {
    TestPromise promise = new TestPromise();
    module.getLastNativeCrash(maxBytes, promise);
    // The module must settle within the call; a module that resolved later from another thread
    // would fail here.
    assertTrue(promise.settled);
    return (ReadableMap) promise.value;
  }

  @Test
  public void resolvesTheNewestNativeCrashDecodedFromItsProtoTombstone() {
    assertEquals("NativeCrashDiagnostics", module.getName());
    recordExit(ApplicationExitInfo.REASON_CRASH_NATIVE, Proto.tombstone());

    ReadableMap crash = lastCrash(4096);

    assertEquals("proto", crash.getString("format"));
    assertTrue(crash.getString("trace").startsWith("*** tombstone (proto, decoded on-device) ***\nsignal 11 (SIGSEGV)"));
    assertEquals("SIGSEGV", crash.getString("signalName"));
    assertEquals("0xdead", crash.getString("faultAddress"));
    assertEquals("boom", crash.getString("abortMessage"));
    assertEquals("null pointer dereference", crash.getString("cause"));
    assertEquals("RenderThread", crash.getString("crashThreadName"));
    assertEquals("libapp.so!crash_here+16", crash.getString("topFrame"));
    assertEquals(2, crash.getInt("frameCount"));
    assertEquals(2, crash.getInt("threadCount"));
    assertFalse(crash.getBoolean("truncated"));
    // The long timestamp 1765000000123 comes back as its decimal string.
    assertEquals("1765000000123", crash.getString("timestamp"));
    assertEquals("crash", crash.getString("description"));
    assertEquals("com.evvalia", crash.getString("processName"));
    assertEquals(100, crash.getInt("importance"));
  }

  @Test
  public void aTextTombstoneIsPassedThroughCutToTheBudgetOfAtLeast1024Bytes() {
    char[] line = new char[99];
    Arrays.fill(line, 'a');
    // Each repeat is 23 + 100 = 123 characters, so 30 repeats make 3690. A budget of 0 still
    // yields the first 1024 characters.
    String text = ("Build fingerprint: 'x'\n" + new String(line) + "\n").repeat(30);
    recordExit(ApplicationExitInfo.REASON_CRASH_NATIVE, text.getBytes(StandardCharsets.UTF_8));

    ReadableMap crash = lastCrash(0);

    assertEquals("text", crash.getString("format"));
    assertEquals(text.substring(0, 1024), crash.getString("trace"));
  }

  @Test
  public void bytesThatAreNeitherComeBackAsABase64Prefix() {
    byte[] raw = new byte[5000];
    Arrays.fill(raw, (byte) 0xFF);
    recordExit(ApplicationExitInfo.REASON_CRASH_NATIVE, raw);

    ReadableMap crash = lastCrash(4096);

    assertEquals("base64", crash.getString("format"));
    assertEquals(5000, crash.getInt("rawBytes"));
    // A budget of 4096 base64 characters carries 4096 / 4 × 3 = 3072 bytes, while rawBytes still
    // reports all 5000.
    assertEquals(3072, Base64.decode(crash.getString("trace"), Base64.NO_WRAP).length);
  }

  @Test
  public void noNativeCrashResolvesNull() {
    // Three cases resolve null: no exit record at all, an ANR exit only, and a native crash with
    // no trace stream.
    assertNull(lastCrash(4096));
    recordExit(ApplicationExitInfo.REASON_ANR, "ANR in com.evvalia".getBytes(StandardCharsets.UTF_8));
    assertNull(lastCrash(4096));
    recordExit(ApplicationExitInfo.REASON_CRASH_NATIVE, null);
    assertNull(lastCrash(4096));
  }
}
