/*
 * Runs the app under Robolectric through five printed sections in order: a player view floated and
 * tapped, a camera push with a QR scan, a search-insights click, a recorded native crash, and a
 * push message. The modules and view managers come once from the application's own package list
 * and go into two maps keyed by name. call() finds a module method by name through reflection and
 * appends a promise that prints. run() advances the main looper and then prints the JavaScript
 * events not yet printed. printedEvents is the cursor that both share, so the output reads as one
 * ordered log.
 */
package com.evvalia.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.algolia.instantsearch.insights.Insights;
import com.alivc.live.pusher.AlivcLivePusher;
import com.evvalia.CrashDiagnostics.Proto;
import com.evvalia.MainActivity;
import com.evvalia.push.SasomFirebaseMessagingService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext.JSEvent;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as Android and React Native would, and plays JavaScript's part: it calls each
 * package's modules and views with its own inputs and prints every promise result and every event
 * that reaches JavaScript, one line each. Android runs under Robolectric; where Robolectric's window
 * system does nothing, this fires the surface callbacks itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  /**
   * The context every module and view manager is created with; run() reads its JavaScript event
   * list.
   */
  private ReactApplicationContext react;
  /**
   * Keyed by getName(); if two packages return the same name, the later package's entry replaces
   * the earlier one.
   */
  private final Map<String, NativeModule> modules = new HashMap<>();
  private final Map<String, ViewManager> viewManagers = new HashMap<>();
  /**
   * Index of the first event in react's event list that has not been printed yet; it only grows,
   * so each event prints once across all run() calls.
   */
  private int printedEvents = 0;

  @Test
  @SuppressWarnings("unchecked")
  public void run() throws Exception {
    // setup() takes the activity through create, start and resume, so MainActivity's onCreate and
    // onResume hand it to AlivcPlayerManager before any player view exists.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    // onHostResume makes this activity the context's current one, for modules that need an
    // activity.
    react = new ReactApplicationContext(activity);
    react.onHostResume(activity);
    // The application's package list, read as React Native reads it.
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    // getPackages is protected, hence the reflection; invoking the base class's declared method
    // still dispatches to MainApplication's override.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (ReactPackage pkg : (List<ReactPackage>) getPackages.invoke(host)) {
      for (NativeModule m : pkg.createNativeModules(react)) modules.put(m.getName(), m);
      for (ViewManager vm : pkg.createViewManagers(react)) viewManagers.put(vm.getName(), vm);
    }
    System.out.println("modules: " + modules.keySet() + ", views: " + viewManagers.keySet());
    ThemedReactContext themed = new ThemedReactContext(react, activity);

    System.out.println("-- play a stream, float it and tap it back");
    ViewManager player = viewManagers.get("AliPlayer");
    // 1 is the view's React tag; the lines below expect the returned view to hold its SurfaceView
    // as child 0.
    ViewGroup video = (ViewGroup) player.createView(1, themed);
    root.addView(video, new FrameLayout.LayoutParams(360, 640));
    surfaceCreated((SurfaceView) video.getChildAt(0));
    player.updateProperties(video, JavaOnlyMap.of("source", "rtmp://localhost/live/show", "paused", false));
    run(200);
    player.receiveCommand(video, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    // The decor view's last child is taken as the float window that the PiP command just added.
    ViewGroup floatWindow = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
    surfaceCreated((SurfaceView) floatWindow.getChildAt(0));
    long t = SystemClock.uptimeMillis();
    // A tap: both events share the down time t, the up arrives 40 ms later, and both are at the
    // same point (20, 20) inside the float window.
    floatWindow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
    floatWindow.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 20, 0));
    run(200);

    System.out.println("-- push from the camera and scan a QR code held up to it");
    call("AlivcPushModule", "initConfig", JavaOnlyMap.of("resolution", "720P"));
    call("AlivcPushModule", "initPusher");
    ViewManager pushViews = viewManagers.get("AlivcPushView");
    ViewGroup preview = (ViewGroup) pushViews.createView(2, themed);
    root.addView(preview, new FrameLayout.LayoutParams(360, 640));
    surfaceCreated((SurfaceView) preview.getChildAt(0));
    pushViews.receiveCommand(preview, "bindPusher", null);
    call("AlivcPushModule", "startPush", "rtmp://localhost/live/push");
    AlivcLivePusher.setCameraFrame(qrCode("evv:checkin/2026"));
    // consensusCount is given as 2.0 because numbers from JavaScript reach native code as doubles.
    call("AlivcPushModule", "armQrScan", JavaOnlyMap.of("payloadPrefix", "evv:", "consensusCount", 2.0));
    // Eighty 50 ms looper steps, with about 800 ms of real sleep in which background work can
    // finish.
    run(4000);
    call("AlivcPushModule", "stopPush");
    run(400);

    System.out.println("-- search insights");
    call("RNInsightsModule", "initializeSearchInsights", "user-42");
    call("RNInsightsModule", "clickedObjectIDs", "Product Clicked", "products_aggregate", "sku-9");
    System.out.println("insights sent: " + Insights.shared("products_aggregate").getSentEvents());

    System.out.println("-- the last native crash");
    // Thread id 42 is written both at the top level and in the field 16 entry, as 1240 is in
    // Proto.tombstone().
    Proto thread = new Proto().varint(1, 42).string(2, "RenderThread")
        .message(4, new Proto().string(4, "draw").string(6, "libapp.so"));
    byte[] tombstone = new Proto().varint(6, 42).message(10, new Proto().varint(1, 11).string(2, "SIGSEGV"))
        .string(14, "frame too large").message(16, new Proto().varint(1, 42).message(2, thread)).build();
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setProcessName("com.evvalia")
        .setTraceInputStream(new ByteArrayInputStream(tombstone)).build());
    // 2048 is the byte budget for the returned trace.
    call("NativeCrashDiagnostics", "getLastNativeCrash", 2048);

    System.out.println("-- a push message");
    SasomFirebaseMessagingService service = Robolectric.setupService(SasomFirebaseMessagingService.class);
    Bundle message = new Bundle();
    message.putString("google.message_id", "m-1");
    message.putString("title", "Drop at 8pm");
    message.putString("body", "Your size is back");
    service.onMessageReceived(new RemoteMessage(message));
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    System.out.println("notifications shown: " + shadowOf(nm).getAllNotifications().size());
    System.out.println("to JavaScript (React Native Firebase): " + ReactNativeFirebaseMessagingService.getEvents());
  }

  /** Calls a module's method as JavaScript would, with a promise last where the method takes one. */
  private void call(String module, String method, Object... args) throws Exception {
    NativeModule m = modules.get(module);
    // getMethods includes inherited public methods, and the first one whose name matches is used,
    // so with overloads the choice follows getMethods' unspecified order. If nothing matches,
    // nothing is called and nothing prints.
    for (Method candidate : m.getClass().getMethods()) {
      if (!candidate.getName().equals(method)) continue;
      Class<?>[] types = candidate.getParameterTypes();
      // Pads with nulls up to the parameter count. For example, initPusher with no arguments
      // against a (Promise) parameter becomes [null], and the promise then fills slot 0.
      Object[] all = Arrays.copyOf(args, types.length);
      // The promise only fills the slot right after the given arguments; any later missing
      // parameters stay null.
      if (types.length > args.length && types[args.length] == Promise.class) {
        all[args.length] = new PromiseImpl(
            v -> System.out.println(method + " resolved " + oneLine(v[0])), e -> System.out.println(method + " rejected " + e[0]));
      }
      // An exception thrown by the method comes out wrapped in InvocationTargetException and ends
      // the run.
      candidate.invoke(m, all);
      // One 50 ms step lets the work the call posted land, so its events print right under it.
      run(50);
      return;
    }
  }

  private static String oneLine(Object value) {
    // Keeps a multi-line value, such as a trace, on one output line; null prints as "null".
    return String.valueOf(value).replace("\n", "\\n");
  }

  /** Runs the app's main looper for {@code ms}, letting background work land, and prints new events. */
  private void run(long ms) throws InterruptedException {
    // Runs in whole 50 ms steps, rounding up: run(70) takes two steps, and run(0) takes none but
    // still prints pending events.
    for (long done = 0; done < ms; done += 50) {
      // Advances Robolectric's clock and runs the main-looper tasks that fall due within that
      // time.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
      // Gives other threads real time to post their results; without it, background work could
      // still be pending when the events are read.
      Thread.sleep(10);
    }
    List<JSEvent> events = react.getJSEvents();
    for (; printedEvents < events.size(); printedEvents++) System.out.println("event " + events.get(printedEvents));
  }

  /** What Android's window system does once a SurfaceView's surface exists. */
  private static void surfaceCreated(SurfaceView view) {
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    // Only surfaceCreated is sent; no surfaceChanged follows it.
    for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
  }

  private static Bitmap qrCode(String payload) throws Exception {
    // The matrix is requested at 240 by 240, the bitmap's size, so each matrix cell maps to
    // exactly one pixel.
    BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 240, 240);
    Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
    return b;
  }
}
