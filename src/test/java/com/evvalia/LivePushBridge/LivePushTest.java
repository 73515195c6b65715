/*
 * Drives the live-push bridge under Robolectric. AlivcPushModule calls settle TestPromises,
 * AlivcPushViewManager makes the preview views, and the AlivcPusherManager singleton holds the one
 * pusher and the preview bound to it. Cases follow a pusher through init, start, pause, mute,
 * camera switch and stop, then check the timed teardown that follows a stop. They also cover
 * preview binding when views lose their surface or are dropped, errors and network events reaching
 * JavaScript, host and module teardown, and screenshot capture. The singleton is cleared before
 * each case; afterwards the module is invalidated and two seconds are idled so that pending
 * teardown timers fire.
 */
package com.evvalia.LivePushBridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePusher;
import com.evvalia.TestPromise;
import com.evvalia.WindowSurfaces;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext.JSEvent;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurfaces.class)
public class LivePushTest {
  private Activity activity;
  private FrameLayout root;
  private ReactApplicationContext react;
  private AlivcPushModule module;
  private AlivcPushViewManager viewManager;

  @Before
  public void startApp() throws Exception {
    // Clears the static singleton so that no pusher or bound preview survives from another case.
    Field instance = AlivcPusherManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    root = new FrameLayout(activity);
    activity.setContentView(root);
    react = new ReactApplicationContext(activity);
    react.onHostResume(activity);
    AlivcPushPackage pkg = new AlivcPushPackage();
    module = (AlivcPushModule) pkg.createNativeModules(react).get(0);
    viewManager = (AlivcPushViewManager) pkg.createViewManagers(react).get(0);
  }

  @After
  public void closeApp() {
    module.invalidate();
    // Two seconds covers the longest teardown delay these cases show, 1300 ms, so no timer is left
    // pending.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /**
   * Lets a case pass a module method reference that takes only a promise, such as
   * module::initPusher.
   */
  private interface Call {
    void call(TestPromise promise);
  }

  private TestPromise call(Call call) {
    TestPromise promise = new TestPromise();
    call.call(promise);
    // Idles the main looper so work the module posted gets to run. The promise must then be
    // settled, so a call that never resolves or rejects fails here.
    shadowOf(getMainLooper()).idle();
    assertTrue(promise.settled);
    return promise;
  }

  private AlivcLivePusher pusher() {
    return AlivcPusherManager.getInstance().getPusher();
  }

  private AlivcPushView pushView(int tag) {
    AlivcPushView view = viewManager.createView(tag, new ThemedReactContext(react, activity));
    root.addView(view, new FrameLayout.LayoutParams(320, 480));
    shadowOf(getMainLooper()).idle();
    // Creating the preview's surface lets the view bind it to the pusher. When several views
    // exist, the one created last ends up bound.
    WindowSurfaces.create(preview(view));
    shadowOf(getMainLooper()).idle();
    return view;
  }

  private static SurfaceView preview(AlivcPushView view) {
    return (SurfaceView) view.getChildAt(0);
  }

  private List<String> statuses() {
    return react.getJSEvents().stream().filter(e -> e.name.equals("onPushStatusChange"))
        .map(e -> ((ReadableMap) e.data).getString("status")).collect(Collectors.toList());
  }

  private void startPushing() {
    // initConfig, initPusher, a view with a preview, then startPush: this is the order used to get
    // a push running.
    assertEquals(true, call(p -> module.initConfig(JavaOnlyMap.of("resolution", "720P"), p)).value);
    assertEquals(true, call(module::initPusher).value);
    pushView(21);
    assertEquals(true, call(p -> module.startPush("rtmp://localhost/live/push", p)).value);
  }

  @Test
  public void pushesFromTheBoundPreviewAndDestroysThePusherAfterItStops() {
    startPushing();
    AlivcPushView view = (AlivcPushView) root.getChildAt(0);
    AlivcLivePusher pusher = pusher();
    // The bind command is sent once by number and once by name. The expected statuses show each
    // one restarting the preview: one stopped/started/first-frame triple per command after
    // first_frame_pushed.
    viewManager.receiveCommand(view, 1, null);
    shadowOf(getMainLooper()).idle();
    viewManager.receiveCommand(view, "bindPusher", null);
    shadowOf(getMainLooper()).idle();

    assertSame(preview(view), AlivcPusherManager.getInstance().getBoundPreview());
    assertSame(preview(view), pusher.getPreview());
    assertEquals("rtmp://localhost/live/push", pusher.getPushUrl());
    assertEquals(true, call(module::pausePush).value);
    assertEquals(true, call(module::resumePush).value);
    assertEquals(true, call(p -> module.setMute(true, p)).value);
    assertTrue(pusher.isMute());
    assertEquals(true, call(module::switchCamera).value);
    assertEquals(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT, pusher.getCameraType());
    assertEquals(true, call(module::stopPush).value);

    assertEquals(List.of("preview_started", "first_frame_previewed", "push_started", "first_frame_pushed",
        "preview_stopped", "preview_started", "first_frame_previewed", "preview_stopped", "preview_started",
        "first_frame_previewed", "push_paused", "push_resumed", "push_stopped", "preview_stopped"), statuses());
    // The pusher is destroyed 300 ms after stopPush. At 299 ms the manager still holds it; at 300
    // ms it is DESTROYED and the manager returns null.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(299));
    assertSame(pusher, pusher());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(AlivcLivePusher.State.DESTROYED, pusher.getCurrentStatus());
    assertNull(pusher());
  }

  @Test
  public void withoutOnPushStoppedTheFallbackDestroysAndInitPusherBeforeThenKeepsIt() {
    call(module::initPusher);
    AlivcLivePusher pusher = pusher();
    call(module::stopPush);
    // With no onPushStopped callback, the fallback waits 1300 ms. The same pusher is still held at
    // 1299 ms and none at 1300 ms.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1299));
    assertSame(pusher, pusher());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertNull(pusher());

    call(module::initPusher);
    AlivcLivePusher second = pusher();
    assertNotSame(pusher, second);
    call(module::stopPush);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
    // Calling initPusher at 900 ms, inside the fallback window, drops the pending teardown. The
    // second pusher is then still held and INITIALIZED three seconds later.
    call(module::initPusher);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertSame(second, pusher());
    assertEquals(AlivcLivePusher.State.INITIALIZED, second.getCurrentStatus());
  }

  @Test
  public void beforeInitPusherCallsRejectOrResolveFalse() {
    // Without a pusher, startPush and setMute reject with NO_PUSHER, while pause, resume, switch
    // and stop resolve false.
    assertEquals("NO_PUSHER", call(p -> module.startPush("rtmp://localhost/live/push", p)).errorCode);
    assertEquals("NO_PUSHER", call(p -> module.setMute(true, p)).errorCode);
    assertEquals(false, call(module::pausePush).value);
    assertEquals(false, call(module::resumePush).value);
    assertEquals(false, call(module::switchCamera).value);
    assertEquals(false, call(module::stopPush).value);
  }

  @Test
  public void onlyTheBoundViewStopsThePreviewWhenItsSurfaceGoesOrItIsDropped() {
    call(module::initPusher);
    AlivcPushView first = pushView(21);
    AlivcPushView second = pushView(22);
    assertSame(preview(second), AlivcPusherManager.getInstance().getBoundPreview());

    // The first view is not the bound one, so losing its surface and being dropped leaves the
    // second view's preview on the pusher.
    WindowSurfaces.destroy(preview(first));
    viewManager.onDropViewInstance(first);
    assertSame(preview(second), pusher().getPreview());

    // When the bound view loses its surface, the binding ends and the pusher's preview is cleared.
    WindowSurfaces.destroy(preview(second));
    assertNull(AlivcPusherManager.getInstance().getBoundPreview());
    assertNull(pusher().getPreview());

    WindowSurfaces.create(preview(second));
    // Dropping the bound view clears the preview even while its surface is live.
    viewManager.onDropViewInstance(second);
    assertNull(pusher().getPreview());
  }

  @Test
  public void errorsAndNetworkChangesReachJavaScript() {
    call(module::initPusher);
    AlivcLivePusher pusher = pusher();

    // The pusher's registered listeners are called directly, in the way the pusher's SDK callbacks
    // would arrive.
    pusher.getLivePushErrorListener().onSDKError(pusher, new AlivcLivePushError(-1003, "push url unreachable"));
    pusher.getLivePushErrorListener().onSystemError(pusher, new AlivcLivePushError(-2, "camera busy"));
    pusher.getLivePushNetworkListener().onNetworkPoor(pusher);
    pusher.getLivePushNetworkListener().onReconnectStart(pusher);
    pusher.getLivePushNetworkListener().onConnectionLost(pusher);

    List<JSEvent> errors = react.getJSEvents().stream().filter(e -> e.name.equals("onPushError")).collect(Collectors.toList());
    // Error codes reach JS as doubles, so -1003 is compared as a double with zero delta.
    assertEquals(-1003d, ((ReadableMap) errors.get(0).data).getDouble("code"), 0);
    assertEquals("push url unreachable", ((ReadableMap) errors.get(0).data).getString("msg"));
    assertEquals("camera busy", ((ReadableMap) errors.get(1).data).getString("msg"));
    // Network callbacks become status strings on the same onPushStatusChange event, in call order.
    assertEquals(List.of("network_poor", "reconnect_start", "connection_lost"), statuses());
  }

  @Test
  public void theHostDestroyingTheAppOrInvalidatingTheModuleTearsThePusherDown() {
    startPushing();
    AlivcLivePusher pusher = pusher();
    // onHostDestroy tears an active push down within 300 ms.
    react.onHostDestroy();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(AlivcLivePusher.State.DESTROYED, pusher.getCurrentStatus());

    call(module::initPusher);
    AlivcLivePusher second = pusher();
    // Invalidating the module also destroys the pusher, here within 1300 ms.
    module.invalidate();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1300));
    assertEquals(AlivcLivePusher.State.DESTROYED, second.getCurrentStatus());
  }

  @Test
  public void captureScreenshotWritesAJpegOfTheWindowWithThePreviewUnderIt() throws Exception {
    call(module::initPusher);
    pushView(21);
    TestPromise promise = new TestPromise();
    module.captureScreenshot(promise);
    // Polls up to 500 times, 10 ms apart, for about five seconds. The real sleeps let work running
    // off the main thread finish and post its result.
    for (int i = 0; i < 500 && !promise.settled; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(10);
    }

    // The promise resolves to a file URI inside the app's cache directory.
    File file = new File(Uri.parse((String) promise.value).getPath());
    assertEquals(react.getCacheDir(), file.getParentFile());
    byte[] magic = new byte[2];
    try (FileInputStream in = new FileInputStream(file)) {
      assertEquals(2, in.read(magic));
    }
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, magic);
    BitmapFactory.Options size = new BitmapFactory.Options();
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), size);
    // The bounds-only decode reads the image size without decoding pixels. That size must equal
    // the decor view's, so the whole window was captured.
    assertEquals(activity.getWindow().getDecorView().getWidth(), size.outWidth);
    assertEquals(activity.getWindow().getDecorView().getHeight(), size.outHeight);
  }

  @Test
  public void captureScreenshotRejectsWithoutAnActivityOrABoundPreview() {
    // The shared module has an activity but no bound preview, so it gives no_preview. A module on
    // a fresh context with no resumed host has no activity, so it gives no_activity.
    assertEquals("no_preview", call(module::captureScreenshot).errorCode);
    AlivcPushModule noActivity = new AlivcPushModule(new ReactApplicationContext(activity));
    assertEquals("no_activity", call(noActivity::captureScreenshot).errorCode);
  }
}
