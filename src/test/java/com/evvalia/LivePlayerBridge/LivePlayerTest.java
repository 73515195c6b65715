/*
 * Runs the AliPlayer React Native bridge under Robolectric against a MainActivity subclass. Views
 * are driven through AlivcPlayerViewManager as JavaScript would drive them, and the test reads
 * back the JS events that the ReactApplicationContext records. Surfaces are created and destroyed
 * by hand through the WindowSurfaces shadow, so each case decides when a player has something to
 * render to. Cases cover playback props, the in-app float overlay on the decor view, handing a
 * player over when its view detaches, and system picture-in-picture mode and its params. The main
 * looper is idled after each step so that posted work runs before any assert.
 */
package com.evvalia.LivePlayerBridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;
import com.evvalia.MainActivity;
import com.evvalia.TestPromise;
import com.evvalia.WindowSurfaces;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext.JSEvent;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurfaces.class)
public class LivePlayerTest {
  private static final String STREAM = "rtmp://localhost/live/stream";

  private ActivityController<RecordingActivity> controller;
  private RecordingActivity activity;
  private ReactApplicationContext react;
  private AlivcPlayerModule playerModule;
  private AliPlayerPiPEventsModule pipEvents;
  private AlivcPlayerViewManager manager;
  private FrameLayout root;

  /** MainActivity, keeping the PiP params it is given as Android would receive them. */
  public static class RecordingActivity extends MainActivity {
    /**
     * Holds the last params set. Tests use them to enter PiP and to check the aspect ratio, source
     * rect hint and auto-enter flag.
     */
    PictureInPictureParams params;

    @Override
    public void setPictureInPictureParams(PictureInPictureParams params) {
      this.params = params;
      // The super call keeps MainActivity's own handling, so recording the params does not change
      // what the app does.
      super.setPictureInPictureParams(params);
    }
  }

  @Before
  public void startApp() throws Exception {
    // The manager is a static singleton. Clearing its instance by reflection keeps one case's
    // players and float from leaking into the next.
    Field instance = AlivcPlayerManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // setup() takes the activity through create, start and resume, so it is in the foreground when
    // views are made.
    controller = Robolectric.buildActivity(RecordingActivity.class).setup();
    activity = controller.get();
    root = new FrameLayout(activity);
    activity.setContentView(root);
    react = new ReactApplicationContext(activity);
    // onHostResume makes this activity the context's current activity, which the float and PiP
    // paths rely on.
    react.onHostResume(activity);
    AlivcPlayerPackage pkg = new AlivcPlayerPackage();
    List<NativeModule> modules = pkg.createNativeModules(react);
    // The cases rely on the package's module order: the player module is first and the PiP events
    // module second.
    playerModule = (AlivcPlayerModule) modules.get(0);
    pipEvents = (AliPlayerPiPEventsModule) modules.get(1);
    manager = (AlivcPlayerViewManager) pkg.createViewManagers(react).get(0);
  }

  @After
  public void closeApp() {
    pipEvents.invalidate();
  }

  /** An AliPlayer view made by its manager, in the activity, its surface created, playing STREAM. */
  private AlivcPlayerView playingView(int tag, String source) {
    AlivcPlayerView view = manager.createView(tag, new ThemedReactContext(react, activity));
    root.addView(view, new FrameLayout.LayoutParams(400, 300));
    // Idling lets the attach callbacks run before the surface exists, which is the order a window
    // gives.
    shadowOf(getMainLooper()).idle();
    // The view's first child is its SurfaceView. Creating that surface through the shadow gives
    // the player a target to render to.
    WindowSurfaces.create(surfaceView(view));
    // The source is set before paused=false, each in its own prop update, as the bridge delivers
    // them.
    manager.updateProperties(view, JavaOnlyMap.of("source", source));
    manager.updateProperties(view, JavaOnlyMap.of("paused", false));
    shadowOf(getMainLooper()).idle();
    return view;
  }

  private static SurfaceView surfaceView(ViewGroup group) {
    return (SurfaceView) group.getChildAt(0);
  }

  /** The overlay (float or PiP) that the manager put on the decor view, last child of it. */
  private FrameLayout overlay() {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    // This lookup relies on the overlay being the decor view's last child. Any decor child added
    // after it would break the lookup.
    return (FrameLayout) decor.getChildAt(decor.getChildCount() - 1);
  }

  private List<JSEvent> events(String name) {
    return react.getJSEvents().stream().filter(e -> e.name.equals(name)).collect(Collectors.toList());
  }

  private void pipModeChanged(boolean inPiP) {
    // Drives the mode change through the activity callback, then idles so the work it posts runs
    // before the asserts.
    activity.onPictureInPictureModeChanged(inPiP, new Configuration());
    shadowOf(getMainLooper()).idle();
  }

  private void tap(View v) {
    long t = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap rather than a drag or long
    // press. The idle that follows lets the posted click handling run.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void thePlayerViewPlaysPausesReportsErrorsAndReleases() {
    assertEquals("AliPlayer", manager.getName());
    AlivcPlayerView view = playingView(11, STREAM);
    // getPlayerForFloat exposes the view's player. It returns null once the player has been handed
    // away, as a later case shows.
    AliPlayer player = view.getPlayerForFloat();

    assertEquals(STREAM, player.getDataSource().getUri());
    assertSame(WindowSurfaces.surfaceOf(surfaceView(view)), player.getSurface());
    assertEquals(IPlayer.started, player.getState());
    // The first player event carries the view's React tag, so JS can route it to the right view.
    JSEvent rendering = events("topAliPlayerEvent").get(0);
    assertEquals(Integer.valueOf(11), rendering.viewTag);
    assertEquals(2, ((ReadableMap) rendering.data).getInt("eventType"));

    manager.updateProperties(view, JavaOnlyMap.of("paused", true));
    shadowOf(getMainLooper()).idle();
    assertEquals(IPlayer.paused, player.getState());
    // Setting the same source again while paused must not restart playback.
    manager.updateProperties(view, JavaOnlyMap.of("source", STREAM));
    shadowOf(getMainLooper()).idle();
    assertEquals(IPlayer.paused, player.getState());

    // An ftp URL gives an error, which arrives as topAliPlayerError on the second view's tag.
    playingView(12, "ftp://localhost/not-a-stream");
    JSEvent error = events("topAliPlayerError").get(0);
    assertEquals(Integer.valueOf(12), error.viewTag);
    assertEquals(1, ((ReadableMap) error.data).getInt("code"));

    // Dropping the view instance releases its player at once, with no grace delay.
    manager.onDropViewInstance(view);
    assertTrue(player.isReleased());
  }

  @Test
  public void theFloatTakesThePlayerAndTapXAndJavaScriptEndIt() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    int decorChildren = decor.getChildCount();

    // Turning the float on adds exactly one child to the decor view and reports isActive=true.
    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    assertEquals(decorChildren + 1, decor.getChildCount());
    FrameLayout floatWindow = overlay();
    assertTrue(((ReadableMap) events("topAliPlayerPiPStatusChange").get(0).data).getBoolean("isActive"));
    // The float's SurfaceView needs a surface before the player can move onto it.
    WindowSurfaces.create(surfaceView(floatWindow));
    assertSame(WindowSurfaces.surfaceOf(surfaceView(floatWindow)), player.getSurface());

    // Tapping the float body restores the player: the overlay is removed, onPiPRestore fires, and
    // the player returns to the view's surface still playing.
    tap(floatWindow);
    assertEquals(decorChildren, decor.getChildCount());
    assertEquals(1, events("onPiPRestore").size());
    assertSame(WindowSurfaces.surfaceOf(surfaceView(view)), player.getSurface());
    assertEquals(IPlayer.started, player.getState());

    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    // Child 1 of the overlay is the close control. Closing counts as a stop, not a restore, and
    // pauses the player.
    overlay().getChildAt(1).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(1, events("onPiPStopped").size());
    assertEquals(IPlayer.paused, player.getState());

    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    // Disabling the float from JavaScript ends it as a restore, so the onPiPRestore count goes
    // from 1 to 2.
    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(false));
    assertEquals(2, events("onPiPRestore").size());
    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    // stopPiP on the events module restores as well: the count reaches 3, the overlay is gone, and
    // the player plays on its view.
    pipEvents.stopPiP();
    shadowOf(getMainLooper()).idle();
    assertEquals(3, events("onPiPRestore").size());
    assertEquals(decorChildren, decor.getChildCount());
    assertEquals(IPlayer.started, player.getState());
  }

  @Test
  public void aSecondViewsFloatGivesTheFirstViewItsPlayerBackPaused() {
    AlivcPlayerView first = playingView(11, STREAM);
    AliPlayer player = first.getPlayerForFloat();
    manager.receiveCommand(first, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    WindowSurfaces.create(surfaceView(overlay()));
    AlivcPlayerView second = playingView(12, "rtmp://localhost/live/other");

    // A float for a second view ends the first float. The first player goes back to its own view's
    // surface, paused rather than playing.
    manager.receiveCommand(second, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    shadowOf(getMainLooper()).idle();

    assertSame(WindowSurfaces.surfaceOf(surfaceView(first)), player.getSurface());
    assertEquals(IPlayer.paused, player.getState());
  }

  @Test
  public void aViewDetachedPastItsGraceWindowDuringTheFloatHandsItsPlayerToTheManager() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();
    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));
    SurfaceView floatSurface = surfaceView(overlay());
    WindowSurfaces.create(floatSurface);

    // Removing the view starts a grace window. At 499 ms the view still owns its player; at 500 ms
    // the player has been handed to the manager.
    root.removeView(view);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
    assertSame(player, view.getPlayerForFloat());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));

    // The handed-over player is not released and keeps playing on the float surface. Closing the
    // float afterwards releases it.
    assertNull(view.getPlayerForFloat());
    assertFalse(player.isReleased());
    assertEquals(IPlayer.started, player.getState());
    assertSame(WindowSurfaces.surfaceOf(floatSurface), player.getSurface());

    overlay().getChildAt(1).performClick();
    assertTrue(player.isReleased());
  }

  @Test
  public void aViewBackWithinItsGraceWindowKeepsItsPlayerAndOnePastItIsReleased() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();
    root.removeView(view);
    // The view is re-attached after 300 ms, inside the 500 ms window, so the pending release is
    // dropped. The further second of idling shows it never fires.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    root.addView(view);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(player.isReleased());

    root.removeView(view);
    // With no float to take the player, a detach that lasts the full 500 ms releases it.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(player.isReleased());
  }

  @Test
  public void withoutAnActivityTheFloatReportsItDidNotStart() {
    AlivcPlayerView view = playingView(11, STREAM);
    // With the activity destroyed there is nothing to host the overlay, so enabling the float
    // reports isActive=false instead.
    controller.pause().stop().destroy();

    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));

    assertFalse(((ReadableMap) events("topAliPlayerPiPStatusChange").get(0).data).getBoolean("isActive"));
  }

  @Test
  public void systemPiPShowsThePlayerInItsOverlayUntilExpandedBack() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();

    // The recorded params are the ones the app set while the view was playing, so entering PiP
    // uses them.
    activity.enterPictureInPictureMode(activity.params);
    pipModeChanged(true);
    assertTrue(((ReadableMap) events("onPiPModeChanged").get(0).data).getBoolean("isInPiPMode"));
    // In PiP the scale mode becomes aspect fit. It goes back to aspect fill when PiP is left.
    assertEquals(IPlayer.ScaleMode.SCALE_ASPECT_FIT, player.getScaleMode());
    SurfaceView pipSurface = surfaceView(overlay());
    WindowSurfaces.create(pipSurface);
    assertSame(WindowSurfaces.surfaceOf(pipSurface), player.getSurface());

    // A view created while PiP is showing gets a player that stays at state 0, not started, until
    // PiP ends.
    AlivcPlayerView second = playingView(12, "rtmp://localhost/live/other");
    AliPlayer secondPlayer = second.getPlayerForFloat();
    assertEquals(0, secondPlayer.getState());

    // Expanding back is a restore, not a stop. The first player returns to its view, both players
    // play, and onPiPStopped stays at zero.
    pipModeChanged(false);
    assertFalse(((ReadableMap) events("onPiPModeChanged").get(1).data).getBoolean("isInPiPMode"));
    assertEquals(IPlayer.ScaleMode.SCALE_ASPECT_FILL, player.getScaleMode());
    assertSame(WindowSurfaces.surfaceOf(surfaceView(view)), player.getSurface());
    assertEquals(IPlayer.started, player.getState());
    assertEquals(IPlayer.started, secondPlayer.getState());
    assertEquals(0, events("onPiPStopped").size());
  }

  @Test
  public void closingSystemPiPPausesAndTheForegroundReconnects() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();
    activity.enterPictureInPictureMode(activity.params);
    pipModeChanged(true);
    AliPlayer deferred = playingView(12, "rtmp://localhost/live/other").getPlayerForFloat();

    // The activity is stopped and both views' surfaces are destroyed before PiP mode ends, which
    // is how closing the PiP window is driven here.
    controller.pause().stop();
    // Root children 0 and 1 are the two player views, each wrapping its SurfaceView.
    for (int i = 0; i < 2; i++) WindowSurfaces.destroy(surfaceView((ViewGroup) root.getChildAt(i)));
    pipModeChanged(false);
    // Leaving PiP while the activity is stopped counts as a stop. onPiPStopped fires once, the PiP
    // player pauses, and the deferred player stays unstarted.
    assertEquals(1, events("onPiPStopped").size());
    assertEquals(IPlayer.paused, player.getState());
    assertEquals(0, deferred.getState());

    controller.start().resume();
    // Recreating both surfaces after the resume is what lets both players start again.
    for (int i = 0; i < 2; i++) WindowSurfaces.create(surfaceView((ViewGroup) root.getChildAt(i)));
    shadowOf(getMainLooper()).idle();
    assertEquals(IPlayer.started, player.getState());
    assertEquals(IPlayer.started, deferred.getState());
  }

  @Test
  public void theActivityStoppingPausesTheFloatAndResumingPlaysIt() {
    AlivcPlayerView view = playingView(11, STREAM);
    AliPlayer player = view.getPlayerForFloat();
    manager.receiveCommand(view, "setPictureInPictureEnable", JavaOnlyArray.of(true));

    // Stopping the activity pauses the float's player. Starting and resuming it, then idling,
    // plays it again.
    controller.pause().stop();
    shadowOf(getMainLooper()).idle();
    assertEquals(IPlayer.paused, player.getState());

    controller.start().resume();
    shadowOf(getMainLooper()).idle();
    assertEquals(IPlayer.started, player.getState());
  }

  @Test
  public void isPictureInPictureModeResolvesTheActivitysMode() {
    TestPromise before = new TestPromise();
    playerModule.isPictureInPictureMode(before);
    // The promise resolves false before PiP is entered and true while PiP is active.
    assertEquals(false, before.value);

    activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    TestPromise during = new TestPromise();
    playerModule.isPictureInPictureMode(during);
    assertEquals(true, during.value);
  }

  @Test
  public void pipParamsFollowTheVideoClampedTo239To100AndCropTheViewBoundsToThem() {
    // Video sizes are registered per stream URL. The unknown-size stream has no entry.
    AliPlayer.setStreamVideoSize(STREAM, 1920, 1080);
    AliPlayer.setStreamVideoSize("rtmp://localhost/live/wide", 3000, 1000);
    AliPlayer.setStreamVideoSize("rtmp://localhost/live/tall", 1000, 3000);

    playingView(13, "rtmp://localhost/live/unknown-size");
    // With no known video size, the aspect ratio is 9:16.
    assertEquals(9f / 16f, activity.params.getAspectRatio().floatValue(), 1e-4);

    AlivcPlayerView view = playingView(11, STREAM);
    // 1920 x 1080 gives 16:9, which lies inside the clamp range.
    assertEquals(16f / 9f, activity.params.getAspectRatio().floatValue(), 1e-4);
    // Bounds count once the view plays: a re-layout reports them, the next state change sends them.
    ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = 20;
    view.requestLayout();
    shadowOf(getMainLooper()).idle();
    manager.updateProperties(view, JavaOnlyMap.of("paused", true));
    shadowOf(getMainLooper()).idle();
    // Auto-enter is off while paused. It turns on only when playback resumes, which is also when
    // the new bounds are sent.
    assertFalse(activity.params.isAutoEnterEnabled());
    manager.updateProperties(view, JavaOnlyMap.of("paused", false));
    shadowOf(getMainLooper()).idle();
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    // The 400 x 300 view is cropped to 16:9. Height is 400 * 9 / 16 = 225, the top offset is (300
    // - 225) / 2 = 37.5, taken as 37, and the bottom is 37 + 225 = 262.
    assertEquals(new Rect(at[0], at[1] + 37, at[0] + 400, at[1] + 262), activity.params.getSourceRectHint());
    assertTrue(activity.params.isAutoEnterEnabled());

    playingView(12, "rtmp://localhost/live/wide");
    // 3000 x 1000 is 3:1, which is above the upper clamp of 2.39.
    assertEquals(2.39f, activity.params.getAspectRatio().floatValue(), 1e-4);
    playingView(14, "rtmp://localhost/live/tall");
    // 1000 x 3000 is 1:3, about 0.33. It is raised to the lower clamp of 100/239, about 0.418.
    assertEquals(100f / 239f, activity.params.getAspectRatio().floatValue(), 1e-4);
    assertNotNull(activity.params.getSourceRectHint());
  }
}
