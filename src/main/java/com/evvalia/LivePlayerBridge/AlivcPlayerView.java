package com.evvalia.LivePlayerBridge;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.source.UrlSource;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * React Native view that owns an AliPlayer rendering into a child SurfaceView. The player is bound
 * to the surface only while this view is not floating. Once released, every command and surface
 * callback returns early.
 */
public class AlivcPlayerView extends FrameLayout implements SurfaceHolder.Callback {
  private static final String TAG = "AliPlayer_Debug";
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
  private static final long DETACH_RELEASE_GRACE_MS = 500L;

  private final SurfaceView mSurfaceView;
  private volatile AliPlayer mAliPlayer;
  private String currentSource = null;
  private volatile boolean isPaused = true;
  private volatile boolean isSurfaceReady = false;
  private volatile boolean isPrepared = false;
  private volatile boolean isReleased = false;

  private boolean pendingReconnect = false;
  private boolean deferredPrepare = false;
  private volatile boolean isFloating = false;
  /**
   * SDK-reported natural video dimensions; 0 until known.
   */
  private volatile int videoWidth = 0;
  private volatile int videoHeight = 0;

  private boolean relayoutPending = false;

  /**
   * Posted from onDetachedFromWindow. A re-attach within the grace window cancels it, so a brief
   * detach (such as a reparent) keeps the player alive.
   */
  private final Runnable releaseIfStillDetached =
      () -> {
        // The view came back before the grace period ran out, so the player stays alive.
        if (isAttachedToWindow()) {
          return;
        }
        Log.d(TAG, "still detached after grace — releasing view=" + hashCode());
        // release() may hand the player to the float session instead of disposing it. The manager
        // is notified either way.
        release();
        AlivcPlayerManager.getInstance().notifyViewDetached(this);
      };

  public AlivcPlayerView(@NonNull Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
    mSurfaceView = new SurfaceView(context);
    mSurfaceView.getHolder().addCallback(this);
    addView(mSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mAliPlayer = AliPlayerFactory.createAliPlayer(context.getApplicationContext());
    mAliPlayer.enableHardwareDecoder(true);
    mAliPlayer.setAutoPlay(false);
    mAliPlayer.setLoop(false);
    // FILL (cover + crop) so the video fills the view instead of letterboxing.
    mAliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);

    PlayerConfig playerConfig = mAliPlayer.getConfig();
    // Buffer and timeout settings are in milliseconds. Buffering starts playback after 100 ms,
    // keeps at most 8 s, and caps latency at 5 s for live streams.
    playerConfig.mNetworkTimeout = 20000;
    playerConfig.mMaxDelayTime = 5000;
    playerConfig.mStartBufferDuration = 100;
    playerConfig.mMaxBufferDuration = 8000;
    mAliPlayer.setConfig(playerConfig);
    mAliPlayer.setPlayerScene(PlayerScene.LIVE);

    installPlayerListeners(mAliPlayer);
  }

  /**
   * Wire all player event callbacks to this view. Used by the constructor for the
   * view's own player and by {@link #adoptSessionPlayer} for a player handed over
   * from the float session.
   */
  private void installPlayerListeners(AliPlayer p) {
    p.setOnPreparedListener(() -> {
      // Reads the field rather than p, because after adoption or detach the view's current player
      // may differ from the one that fired.
      AliPlayer current = mAliPlayer;
      if (isReleased || current == null) {
        return;
      }
      isPrepared = true;
      Log.d(TAG, "onPrepared view=" + hashCode() + " isPaused=" + isPaused);
      // The player is created with autoplay off, so playback only starts here when JS has already
      // asked to play.
      if (!isPaused) {
        current.start();
      }
    });
    p.setOnErrorListener((@Nullable ErrorInfo errorInfo) -> {
      if (isReleased) {
        return;
      }
      final int code = (errorInfo == null || errorInfo.getCode() == null)
          ? -1
          : errorInfo.getCode().getValue();
      final String msg = (errorInfo == null || errorInfo.getMsg() == null)
          ? "Unknown Error"
          : errorInfo.getMsg();
      Log.e(TAG, "Player error view=" + hashCode() + " code=" + code + " msg=" + msg);
      // Errors may arrive off the main thread. The JS event is posted to the view's thread.
      post(() -> emitPlayerError(code, msg));
    });
    p.setOnStateChangedListener((state) ->
        AlivcPlayerManager.getInstance().notifyPlayerState(this, state));
    p.setOnVideoSizeChangedListener((int width, int height) -> {
      if (isReleased) {
        return;
      }
      videoWidth = width;
      videoHeight = height;
      AlivcPlayerManager.getInstance().notifyVideoSizeChanged(this);
    });
    p.setOnRenderingStartListener(() -> {
      if (isReleased) {
        return;
      }
      // Event type 2 is what JS receives as "rendering started". adoptSessionPlayer re-sends the
      // same value.
      emitPlayerEvent(2);
    });
  }

  private void emitDirectEvent(String eventName, WritableMap payload) {
    // Outside a React context there is no JS emitter, so events are silently dropped.
    if (!(getContext() instanceof ReactContext)) {
      return;
    }
    try {
      ((ReactContext) getContext())
          .getJSModule(RCTEventEmitter.class)
          .receiveEvent(getId(), eventName, payload);
    } catch (Exception e) {
      Log.w(TAG, "emit " + eventName + " failed view=" + hashCode() + " err=" + e.getMessage());
    }
  }

  private void emitPlayerEvent(int eventType) {
    WritableMap payload = Arguments.createMap();
    payload.putInt("eventType", eventType);
    emitDirectEvent("topAliPlayerEvent", payload);
  }

  private void emitPlayerError(int code, String message) {
    WritableMap payload = Arguments.createMap();
    payload.putInt("code", code);
    payload.putString("message", message);
    emitDirectEvent("topAliPlayerError", payload);
  }

  // ---------------------------------------------------------------------------
  // Playback commands (JS-driven)
  // ---------------------------------------------------------------------------

  public void setPendingSource(String source) {
    if (isReleased) {
      return;
    }
    // Empty or unchanged sources are ignored, so re-sending the same prop never restarts the
    // stream.
    if (source == null || source.isEmpty()) {
      return;
    }
    if (source.equals(currentSource)) {
      return;
    }
    currentSource = source;
    // Cleared before applySource, so a surface that appears later still triggers a prepare for the
    // new source.
    isPrepared = false;
    Log.d(TAG, "setPendingSource view=" + hashCode() + " surfaceReady=" + isSurfaceReady);
    // Without a surface, the prepare waits for surfaceCreated.
    if (isSurfaceReady) {
      applySource();
    }
  }

  public void setIsPaused(boolean paused) {
    if (isReleased) {
      return;
    }
    if (paused == isPaused) {
      return;
    }
    // While this view feeds the float window, JS pause requests are dropped so the float keeps
    // playing. Unpausing still goes through.
    if (paused && isFloating) {
      Log.d(TAG, "Ignoring setIsPaused(true) during float view=" + hashCode());
      return;
    }
    isPaused = paused;
    // Before prepare, only the flag is recorded. onPrepared honours it.
    if (!isPrepared) {
      return;
    }
    if (paused) {
      mAliPlayer.pause();
    } else {
      mAliPlayer.start();
    }
  }

  // ---------------------------------------------------------------------------
  // PiP lifecycle helpers
  // ---------------------------------------------------------------------------

  public void pauseFromPiPClose() {
    if (isReleased) {
      return;
    }
    if (mAliPlayer == null) {
      return;
    }
    Log.d(TAG, "pauseFromPiPClose view=" + hashCode());
    mAliPlayer.pause();
    // The next foreground reconnect re-prepares from the source instead of resuming, because live
    // content has moved on.
    pendingReconnect = true;
  }

  public void reconnectFromForeground() {
    if (isReleased) {
      return;
    }
    if (!pendingReconnect) {
      return;
    }
    // pendingReconnect stays set, so surfaceCreated performs the reconnect instead.
    if (!isSurfaceReady) {
      return;
    }
    pendingReconnect = false;
    isPaused = false;
    applySource();
  }

  /** Mark this view as the source of the active float session. */
  /* package */ void markFloating(boolean floating) {
    isFloating = floating;
  }

  /** Current SDK-reported video aspect ratio, or null if the video size hasn't arrived yet. */
  /* package */ @Nullable Rational getVideoAspectRatio() {
    int w = videoWidth;
    int h = videoHeight;
    if (w <= 0 || h <= 0) {
      return null;
    }
    return new Rational(w, h);
  }

  /** Natural video width reported by the SDK. 0 until the video size is known. */
  /* package */ int getVideoWidth() {
    return videoWidth;
  }

  /** Natural video height reported by the SDK. 0 until the video size is known. */
  /* package */ int getVideoHeight() {
    return videoHeight;
  }

  /**
   * Toggle native scale-mode for the duration of a system PiP session.
   * FILL (cover + crop) in the app window; FIT during system PiP so the whole
   * frame shows inside the small PiP window.
   */
  /* package */ void setSystemPiPActive(boolean active) {
    if (isReleased) {
      return;
    }
    AliPlayer p = mAliPlayer;
    if (p == null) {
      return;
    }
    p.setScaleMode(active ? IPlayer.ScaleMode.SCALE_ASPECT_FIT : IPlayer.ScaleMode.SCALE_ASPECT_FILL);
  }

  // ---------------------------------------------------------------------------
  // Float transfer
  // ---------------------------------------------------------------------------

  /**
   * Returns the player for the floating window, or null once this view is released.
   * Ownership does not change.
   */
  /* package */ @Nullable AliPlayer getPlayerForFloat() {
    if (isReleased) {
      return null;
    }
    return mAliPlayer;
  }

  /** True while this view is not released and still attached to a window. */
  /* package */ boolean isUsableForRebind() {
    return !isReleased && isAttachedToWindow();
  }

  /**
   * Detaches the player from this view for handover to the float window.
   * The view's own player reference becomes null and its surface callbacks become no-ops.
   */
  /* package */ @Nullable AliPlayer detachPlayerForFloat() {
    // The flag is set under the lock shared with releasePlayer, so only one of detach and release
    // can win. The loser sees isReleased and returns.
    synchronized (this) {
      if (isReleased) {
        return null;
      }
      isReleased = true;
    }
    AliPlayer p = mAliPlayer;
    // With the reference nulled and isReleased true, this view can no longer touch the player once
    // the float owns it.
    mAliPlayer = null;
    return p;
  }

  /**
   * Re-binds this view's player after a float session. Restores the surface binding
   * and resumes if the float session was playing.
   */
  /* package */ void rebindFromFloat(boolean wasPlaying) {
    AliPlayer p = mAliPlayer;
    if (isReleased || p == null) {
      return;
    }
    isFloating = false;
    // Takes the surface back from the float window. If the surface is not ready yet,
    // surfaceCreated binds it later, since isFloating is now false.
    if (isSurfaceReady) {
      p.setSurface(mSurfaceView.getHolder().getSurface());
    }
    if (wasPlaying) {
      // setIsPaused(false) may be a no-op when the state already says playing,
      // so start directly when prepared.
      isPaused = false;
      if (isPrepared) {
        p.start();
      }
    } else {
      isPaused = true;
      p.pause();
      // A paused rebind re-prepares on the next reconnect rather than resuming a stale live
      // position.
      pendingReconnect = true;
    }
  }

  /** Fires JS "system PiP" event for this view's id. */
  /* package */ void emitPiPStatusChange(boolean isActive) {
    WritableMap payload = Arguments.createMap();
    payload.putBoolean("isActive", isActive);
    emitDirectEvent("topAliPlayerPiPStatusChange", payload);
  }

  private void applySource() {
    if (isReleased) {
      return;
    }
    if (currentSource == null) {
      return;
    }
    // The manager can hold back prepares. deferredPrepare is flushed later by
    // resumeDeferredPrepare or deferToForegroundReconnect.
    if (AlivcPlayerManager.getInstance().shouldDeferPrepare(this)) {
      deferredPrepare = true;
      return;
    }
    Log.d(TAG, "applySource view=" + hashCode());
    // Stops any previous stream before the data source is replaced.
    mAliPlayer.stop();

    UrlSource urlSource = new UrlSource();
    urlSource.setUri(currentSource);
    mAliPlayer.setDataSource(urlSource);
    mAliPlayer.prepare();
  }

  /** Flushes a deferred prepare. */
  /* package */ void resumeDeferredPrepare() {
    if (isReleased) {
      return;
    }
    if (!deferredPrepare) {
      return;
    }
    deferredPrepare = false;
    // A flushed deferred prepare always plays, whatever the last paused prop was.
    isPaused = false;
    applySource();
  }

  /**
   * Adopts an existing player (from the float session) instead of the one this view
   * created in its constructor. The view's own original player is disposed. The new
   * player is wired to the current Surface (if any) and started.
   */
  /* package */ void adoptSessionPlayer(@Nullable AliPlayer p) {
    if (p == null) {
      return;
    }
    if (isReleased) {
      // The player cannot be adopted by a released view, so it is disposed to avoid leaking it.
      disposePlayer(p);
      return;
    }
    Log.d(TAG, "adoptSessionPlayer view=" + hashCode());
    AliPlayer old = mAliPlayer;
    mAliPlayer = p;
    if (old != null) {
      disposePlayer(old);
    }
    // Listeners are re-installed so that callbacks refer to this view instead of the float
    // session.
    installPlayerListeners(p);
    // Restore the in-app FILL scale mode.
    p.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);

    // Taken from the player directly, because its size-changed callback may already have fired
    // before the listeners were installed.
    videoWidth = p.getVideoWidth();
    videoHeight = p.getVideoHeight();

    deferredPrepare = false;
    pendingReconnect = false;
    isFloating = false;
    // Adopted players are already prepared but never reached this view's
    // onPrepared listener, so mark them prepared here.
    isPrepared = true;
    isPaused = false;

    if (isSurfaceReady) {
      p.setSurface(mSurfaceView.getHolder().getSurface());
    }
    p.start();
    // Re-emit rendering start for the JS side of this view.
    emitPlayerEvent(2);
    // Report the playing state so the JS side doesn't stay in its initial state.
    AlivcPlayerManager.getInstance().notifyPlayerState(this, IPlayer.started);
  }

  /**
   * Turns a deferred prepare into a pending reconnect, run on the next
   * foreground reconnect or surface creation.
   */
  /* package */ void deferToForegroundReconnect() {
    if (isReleased) {
      return;
    }
    if (!deferredPrepare) {
      return;
    }
    deferredPrepare = false;
    pendingReconnect = true;
  }

  // ---------------------------------------------------------------------------
  // SurfaceHolder.Callback
  // ---------------------------------------------------------------------------

  @Override
  public void surfaceCreated(@NonNull SurfaceHolder holder) {
    if (isReleased) {
      return;
    }
    Log.d(TAG, "surfaceCreated view=" + hashCode());
    isSurfaceReady = true;
    // isSurfaceReady is still recorded, so rebindFromFloat can bind this surface later.
    if (isFloating) {
      // Float window owns the Surface while active. Don't bind ours.
      return;
    }
    mAliPlayer.setSurface(holder.getSurface());
    // A pending reconnect takes priority and always re-prepares and plays.
    if (pendingReconnect) {
      pendingReconnect = false;
      isPaused = false;
      applySource();
      return;
    }
    if (currentSource != null && !isPrepared) {
      applySource();
    }
  }

  @Override
  public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    if (isReleased) {
      return;
    }
    if (isFloating) {
      return;
    }
    mAliPlayer.surfaceChanged();
  }

  @Override
  public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    if (isReleased) {
      return;
    }
    Log.d(TAG, "surfaceDestroyed view=" + hashCode());
    isSurfaceReady = false;
    if (isFloating) {
      return;
    }
    // The player must drop a destroyed surface before the SurfaceView reuses it.
    mAliPlayer.setSurface(null);
  }

  // ---------------------------------------------------------------------------
  // Lifecycle cleanup — grace-window release so brief detaches keep the
  // player alive.
  // ---------------------------------------------------------------------------

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    MAIN_HANDLER.removeCallbacks(releaseIfStillDetached);
    Log.d(TAG, "onAttachedToWindow view=" + hashCode() + " released=" + isReleased);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Log.d(TAG, "onDetachedFromWindow view=" + hashCode());
    // Removing first leaves at most one pending release, however many detaches happen.
    MAIN_HANDLER.removeCallbacks(releaseIfStillDetached);
    MAIN_HANDLER.postDelayed(releaseIfStillDetached, DETACH_RELEASE_GRACE_MS);
  }

  /**
   * Idempotent. Detaches listeners and surfaces, then releases the SDK, unless the
   * float session adopts the player.
   */
  public void release() {
    // The float session may take over the player. In that case this view stays unreleased and
    // relies on the manager's handover.
    if (isFloating && AlivcPlayerManager.getInstance().adoptPlayerIfFloating(this)) {
      Log.d(TAG, "release skipped — player adopted by float session view=" + hashCode());
      return;
    }
    releasePlayer();
  }

  private synchronized void releasePlayer() {
    if (isReleased) {
      return;
    }
    isReleased = true;
    if (mAliPlayer != null) {
      disposePlayer(mAliPlayer);
      mAliPlayer = null;
    }
  }

  /**
   * Detach listeners and surface from a player, then release its SDK allocation
   * asynchronously. Static so it can be used without a view instance.
   */
  /* package */ static void disposePlayer(@NonNull AliPlayer p) {
    p.setOnPreparedListener(null);
    p.setOnErrorListener(null);
    p.setOnStateChangedListener(null);
    p.setOnVideoSizeChangedListener(null);
    p.setOnRenderingStartListener(null);
    p.setSurface(null);
    // releaseAsync keeps the SDK teardown off the calling thread. Listeners are cleared first so
    // no late callback reaches a view.
    p.releaseAsync();
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
    // Coalesces repeated requests into a single manual pass per frame.
    if (relayoutPending) {
      return;
    }
    relayoutPending = true;
    // React Native does not lay out natively added children such as the SurfaceView, so this
    // measures and lays out at the current size by hand.
    post(() -> {
      relayoutPending = false;
      measure(
          MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
      layout(getLeft(), getTop(), getRight(), getBottom());
    });
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Screen position is reported only when the bounds actually changed, which avoids flooding the
    // manager.
    if (changed) {
      int[] loc = new int[2];
      getLocationOnScreen(loc);
      AlivcPlayerManager.getInstance().notifyViewBounds(this, loc[0], loc[1], getWidth(), getHeight());
    }
  }
}
