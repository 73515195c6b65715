/*
 * Exercises the QR scanner that AlivcPushModule arms on the live pusher. Frames reach the scanner
 * either as pusher snapshots or as raw frames through the pusher's custom detector. Decoding runs
 * on its own thread, so cases alternate short real sleeps with idling the main looper and read the
 * results from the onQrScanStatus and onQrDetected JS events. Options passed to armQrScan set the
 * payload prefix, how many matching reads confirm a code, the payloads to ignore, a timeout, and
 * the behaviour when the device is critically hot.
 */
package com.evvalia.LivePushBridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.PowerManager;
import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcSnapshotListener;
import com.evvalia.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
  private ReactApplicationContext react;
  private AlivcPushModule module;

  @Before
  public void startPusher() throws Exception {
    Field instance = AlivcPusherManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Clears any static camera frame a previous case left on the pusher.
    AlivcLivePusher.setCameraFrame(null);
    // The context is built on the application with no activity, since no views are involved here.
    react = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (AlivcPushModule) new AlivcPushPackage().createNativeModules(react).get(0);
  }

  @After
  public void stopPusher() {
    module.invalidate();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private TestPromise arm(Object... options) {
    TestPromise promise = new TestPromise();
    // JavaOnlyMap.of takes alternating keys and values. Numbers are passed as doubles because that
    // is how JS numbers arrive.
    module.armQrScan(JavaOnlyMap.of(options), promise);
    shadowOf(getMainLooper()).idle();
    return promise;
  }

  private void initPusher() {
    module.initPusher(new TestPromise());
    shadowOf(getMainLooper()).idle();
  }

  private List<ReadableMap> events(String name) {
    return react.getJSEvents().stream().filter(e -> e.name.equals(name))
        .map(e -> (ReadableMap) e.data).collect(Collectors.toList());
  }

  private List<String> statuses() {
    return events("onQrScanStatus").stream().map(m -> m.getString("status")).collect(Collectors.toList());
  }

  /** Runs the app's main looper in 50 ms steps, letting the decode thread work, until {@code status}. */
  private void runUntil(String status, long maxMs) throws InterruptedException {
    for (long ms = 0; ms < maxMs && !statuses().contains(status); ms += 50) {
      // The 20 ms real sleep gives the decode thread time to work, and idling 50 ms of looper time
      // advances the app's timers.
      Thread.sleep(20);
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /** What the camera sees: a QR code of {@code payload} on white, {@code size} pixels square. */
  private static Bitmap qr(String payload, int size) throws Exception {
    // ZXing encodes at the requested size, so the matrix has one cell per pixel of the bitmap.
    BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
    }
    return bitmap;
  }

  @Test
  public void withNoDetectorFrameTheScannerReadsSnapshotsUntilTheCodeIsConfirmed() throws Exception {
    initPusher();
    AlivcLivePusher.setCameraFrame(qr("evv:order/42", 240));

    assertEquals(true, arm("payloadPrefix", "evv:", "consensusCount", 2.0).value);
    assertEquals(List.of("armed"), statuses());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    // By 1.5 s scanning has started. Its status names snapshots as the source because no detector
    // frame has arrived.
    assertEquals("snapshot", events("onQrScanStatus").get(1).getString("source"));
    runUntil("disarmed", 10000);

    // Confirming a code disarms the scanner without any separate disarm call.
    assertEquals(List.of("armed", "scanning", "disarmed"), statuses());
    ReadableMap detected = events("onQrDetected").get(0);
    assertEquals("evv:order/42", detected.getString("payload"));
    // Two matching reads are needed. The first snapshot comes at 1500 ms and the next 500 ms
    // later, so confirmation comes no sooner than 2000 ms.
    assertTrue(detected.getDouble("ms") >= 2000);
  }

  @Test
  public void aSnapshotBitmapDeliveredTwiceIsSkippedAndTheSnapshotsGoOn() throws Exception {
    // The bitmap is held in a one-element array so the lambda sees a later swap.
    Bitmap[] camera = {Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)};
    AlivcLivePusher sameFrame = new AlivcLivePusher() {
      @Override
      public void snapshot(int count, int intervalMs, AlivcSnapshotListener listener) {
        // Every snapshot request delivers the very same Bitmap object, whatever count and interval
        // are asked for.
        new Handler(getMainLooper()).post(() -> listener.onSnapshot(camera[0]));
      }
    };
    Field current = AlivcPusherManager.class.getDeclaredField("mAlivcLivePusher");
    current.setAccessible(true);
    // Swaps the manager's pusher by reflection so that snapshot requests reach this stub.
    current.set(AlivcPusherManager.getInstance(), sameFrame);

    arm("consensusCount", 1.0);
    // This waits the full 2.5 s because no status is named never, and the blank bitmap keeps
    // repeating meanwhile.
    runUntil("never", 2500);
    camera[0] = qr("evv:order/1", 240);
    // The code is only found if snapshots kept being requested after the repeated frames.
    runUntil("disarmed", 3000);

    assertEquals("evv:order/1", events("onQrDetected").get(0).getString("payload"));
  }

  @Test
  public void detectorFramesInNativeMemoryAreCopiedAndDecoded() throws Exception {
    initPusher();
    assertEquals(true, arm("consensusCount", 2.0).value);
    AlivcLivePushCustomDetect detector = AlivcPusherManager.getInstance().getPusher().getCustomDetect();
    assertNotNull(detector);

    // An NV21 frame of 1280 x 720 whose Y plane holds a QR code in its centre, in native memory.
    int w = 1280, h = 720;
    Bitmap code = qr("evv:order/7", 400);
    Field f = Unsafe.class.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Unsafe unsafe = (Unsafe) f.get(null);
    // An NV21 frame is a full-size Y plane followed by interleaved chroma at half that size: 1280
    // * 720 * 3 / 2 = 1,382,400 bytes.
    long frame = unsafe.allocateMemory(w * h * 3 / 2);
    // Y bytes of 0xFF make the frame white, and chroma bytes of 0x80 are neutral.
    unsafe.setMemory(frame, w * h, (byte) 0xFF);
    unsafe.setMemory(frame + w * h, w * h / 2, (byte) 0x80);
    for (int y = 0; y < 400; y++) {
      for (int x = 0; x < 400; x++) {
        // The 400-pixel code is centred. The x offset is (1280 - 400) / 2 = 440 and the y offset
        // is (720 - 400) / 2 = 160.
        unsafe.putByte(frame + (long) (y + 160) * w + x + 440, (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 255));
      }
    }
    try {
      // Up to 40 tries are made, each followed by 300 ms of looper time, stopping at the first
      // detection.
      for (int i = 0; i < 40 && events("onQrDetected").isEmpty(); i++) {
        // Each frame is handed in on a new thread, which is joined before the looper runs.
        Thread detectorThread = new Thread(() -> detector.customDetectProcess(7, w, h, 90, ImageFormat.NV21, frame));
        detectorThread.start();
        detectorThread.join();
        runUntil("never", 300);
      }
    } finally {
      // The frame memory is freed as soon as the loop ends, so any decode still in progress must
      // be working from its own copy of the bytes.
      unsafe.freeMemory(frame);
    }

    ReadableMap scanning = events("onQrScanStatus").get(1);
    assertEquals("detector", scanning.getString("source"));
    // The scanning status reports the detector frame's width, height, rotation and format exactly
    // as they were given.
    assertEquals(1280, scanning.getInt("w"));
    assertEquals(720, scanning.getInt("h"));
    assertEquals(90, scanning.getInt("rotation"));
    assertEquals(ImageFormat.NV21, scanning.getInt("format"));
    assertEquals("evv:order/7", events("onQrDetected").get(0).getString("payload"));
    assertEquals(List.of("armed", "scanning", "disarmed"), statuses());
  }

  @Test
  public void aCodeOutsideThePrefixOrIgnoredIsAWrongQrAtMostOnceASecond() throws Exception {
    initPusher();
    AlivcLivePusher.setCameraFrame(qr("https://localhost/elsewhere", 240));
    arm("payloadPrefix", "evv:");
    // Snapshots from 1.5 s on, one every 0.5 s: about six wrong codes by 4.4 s, reported thrice at most.
    runUntil("never", 4400);
    long wrong = statuses().stream().filter("wrong_qr"::equals).count();
    // The range of 2 to 3 allows for the real sleeps drifting against looper time.
    assertTrue(String.valueOf(wrong), wrong >= 2 && wrong <= 3);

    module.disarmQrScan(new TestPromise());
    AlivcLivePusher.setCameraFrame(qr("evv:used", 240));
    // An ignored payload is reported as a wrong QR even though it carries the prefix, and it is
    // never reported as detected.
    arm("payloadPrefix", "evv:", "ignorePayloads", JavaOnlyArray.of("evv:used"));
    runUntil("never", 2000);
    assertTrue(statuses().stream().filter("wrong_qr"::equals).count() > wrong);
    assertTrue(events("onQrDetected").isEmpty());
  }

  @Test
  public void armTimeoutDisarmAndTheMissingPusher() {
    // Arming before initPusher rejects with no_pusher.
    assertEquals("no_pusher", arm().errorCode);

    initPusher();
    arm("timeoutMs", 5000.0);
    // The timeout fires at exactly 5000 ms: nothing has happened at 4999 ms, then timeout and
    // disarmed follow at 5000 ms.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
    assertFalse(statuses().contains("timeout"));
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of("armed", "scanning", "timeout", "disarmed"), statuses());

    arm();
    TestPromise disarmed = new TestPromise();
    // A disarm call resolves true, and the last status is disarmed.
    module.disarmQrScan(disarmed);
    shadowOf(getMainLooper()).idle();
    assertEquals(true, disarmed.value);
    assertEquals("disarmed", statuses().get(statuses().size() - 1));
  }

  @Test
  public void aHotDeviceDeratesAndWithDisarmOnCriticalRefusesOrStops() {
    initPusher();
    PowerManager power = (PowerManager) react.getSystemService(Context.POWER_SERVICE);
    // At SEVERE the scan still arms, but it reports thermal_derated.
    shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    arm("disarmOnCritical", true);
    assertEquals(List.of("armed", "thermal_derated"), statuses());

    // Rising to CRITICAL with disarmOnCritical set sends an error status whose msg is
    // thermal_critical, then disarms.
    shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
    shadowOf(getMainLooper()).idle();
    ReadableMap error = events("onQrScanStatus").get(2);
    assertEquals("error", error.getString("status"));
    assertEquals("thermal_critical", error.getString("msg"));
    assertEquals("disarmed", statuses().get(3));

    // While the device is critical, arming with disarmOnCritical is refused as qr_arm_failed and
    // sends no status, so the count stays at 4.
    TestPromise refused = arm("disarmOnCritical", true);
    assertEquals("qr_arm_failed", refused.errorCode);
    assertEquals("thermal_critical", refused.errorMessage);
    assertEquals(4, statuses().size());
    // Without that option the scan arms even at CRITICAL, only derated.
    arm();
    assertEquals(List.of("armed", "thermal_derated"), statuses().subList(4, 6));
  }
}
