// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here). It
// keeps its config, preview view and state, and fires its info listener on the main looper as a pusher
// does; a destroyed pusher refuses calls. snapshot() delivers what the camera currently sees, which the
// host sets (setCameraFrame). The host plays the network, the SDK's errors and its detector thread
// through the listeners and the custom detect hook that the pusher holds.
package com.alivc.live.pusher;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.alivc.component.custom.AlivcLivePushCustomDetect;

public class AlivcLivePusher {
  public enum State { IDLE, INITIALIZED, PREVIEWED, PUSHED, PAUSED, DESTROYED }

  private static volatile Bitmap cameraFrame;

  private final Handler main = new Handler(Looper.getMainLooper());
  private AlivcLivePushConfig config;
  private volatile State state = State.IDLE;
  private SurfaceView preview;
  private String pushUrl;
  private boolean mute;
  private AlivcLivePushInfoListener infoListener;
  private AlivcLivePushErrorListener errorListener;
  private AlivcLivePushNetworkListener networkListener;
  private volatile AlivcLivePushCustomDetect customDetect;

  /** The host's part: what the camera sees from now on (null: nothing). */
  public static void setCameraFrame(Bitmap frame) {
    cameraFrame = frame;
  }

  public void init(Context context, AlivcLivePushConfig config) {
    check();
    this.config = config;
    state = State.INITIALIZED;
  }

  public void startPreview(SurfaceView view) {
    check();
    preview = view;
    if (state == State.INITIALIZED) state = State.PREVIEWED;
    info(l -> {
      l.onPreviewStarted(this);
      l.onFirstFramePreviewed(this);
    });
  }

  public void stopPreview() {
    check();
    if (preview == null) return;
    preview = null;
    if (state == State.PREVIEWED) state = State.INITIALIZED;
    info(l -> l.onPreviewStopped(this));
  }

  public void startPush(String url) {
    check();
    if (url == null || url.isEmpty()) throw new IllegalArgumentException("empty push url");
    pushUrl = url;
    state = State.PUSHED;
    info(l -> {
      l.onPushStarted(this);
      l.onFirstFramePushed(this);
    });
  }

  public void pause() {
    check();
    if (state != State.PUSHED) return;
    state = State.PAUSED;
    info(l -> l.onPushPaused(this));
  }

  public void resume() {
    check();
    if (state != State.PAUSED) return;
    state = State.PUSHED;
    info(l -> l.onPushResumed(this));
  }

  /** Stops a running push; onPushStopped follows only when a push was running. */
  public void stopPush() {
    check();
    if (state != State.PUSHED && state != State.PAUSED) return;
    state = preview != null ? State.PREVIEWED : State.INITIALIZED;
    info(l -> l.onPushStopped(this));
  }

  public void setMute(boolean mute) {
    check();
    this.mute = mute;
  }

  public boolean isMute() {
    return mute;
  }

  public void switchCamera() {
    check();
    config.setCameraType(config.getCameraType() == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK
        ? AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT : AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK);
  }

  public AlivcLivePushCameraTypeEnum getCameraType() {
    return config.getCameraType();
  }

  public void destroy() {
    state = State.DESTROYED;
    preview = null;
    infoListener = null;
    errorListener = null;
    networkListener = null;
    customDetect = null;
  }

  public State getCurrentStatus() {
    return state;
  }

  public String getPushUrl() {
    return pushUrl;
  }

  public SurfaceView getPreview() {
    return preview;
  }

  /** Delivers {@code count} frames of what the camera sees, {@code intervalMs} apart, each a new Bitmap. */
  public void snapshot(int count, int intervalMs, AlivcSnapshotListener listener) {
    check();
    for (int i = 0; i < count; i++) {
      main.postDelayed(() -> {
        Bitmap frame = cameraFrame;
        listener.onSnapshot(frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false));
      }, (long) i * intervalMs);
    }
  }

  public void setLivePushInfoListener(AlivcLivePushInfoListener l) { infoListener = l; }
  public void setLivePushErrorListener(AlivcLivePushErrorListener l) { errorListener = l; }
  public void setLivePushNetworkListener(AlivcLivePushNetworkListener l) { networkListener = l; }
  public void setCustomDetect(AlivcLivePushCustomDetect detect) { customDetect = detect; }

  public AlivcLivePushErrorListener getLivePushErrorListener() { return errorListener; }
  public AlivcLivePushNetworkListener getLivePushNetworkListener() { return networkListener; }
  public AlivcLivePushCustomDetect getCustomDetect() { return customDetect; }

  private void check() {
    if (state == State.DESTROYED) throw new IllegalStateException("pusher destroyed");
  }

  private interface InfoCall { void call(AlivcLivePushInfoListener l); }

  private void info(InfoCall call) {
    main.post(() -> {
      AlivcLivePushInfoListener l = infoListener;
      if (l != null) call.call(l);
    });
  }
}
