package com.evvalia.LivePlayerBridge;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;

import java.lang.ref.WeakReference;

/**
 * Singleton manager for AliPlayer instances, and the video surfaces they
 * render into, during the two "floating" video experiences:
 *
 *   SYSTEM_PIP — the OS Picture-in-Picture window, rendered through a
 *                `PiPVideoOverlay`.
 *   FLOAT      — the in-app custom floating mini-player, rendered through a
 *                `FloatingVideoWindow`.
 *
 * While a session is running, the player of the originating view is pushed
 * into the session overlay's surface. If the originating view detaches, the
 * manager adopts its player (see {@link #adoptPlayerIfFloating}) and clears
 * the view's listeners so it keeps playing in the overlay.
 */
public class AlivcPlayerManager {
    private static final String TAG = "AliPlayer_Debug";

    private static AlivcPlayerManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WeakReference<Activity> activityRef;

    /** Fallback PiP aspect (9:16) when the active view doesn't report a
     *  video ratio. */
    static final Rational PIP_ASPECT_RATIO = new Rational(9, 16);

    /** The player view that most recently started playing. */
    private volatile WeakReference<AlivcPlayerView> activeViewRef;

    /** Bounds of {@link #activeViewRef}'s view, used by
     *  {@link #buildSystemPiPParams()} as PiP entry/exit animation hint.
     *  Null when no bounds are known. */
    private volatile Rect videoViewRect = null;

    /** True while the active view reports the started state. Feeds
     *  `setAutoEnterEnabled`. */
    private volatile boolean activePlayerStarted = false;

    /**
     * Origin view that started the current float/PiP session, or null when
     * idle. {@link #shouldDeferPrepare} uses it to tell another view that
     * tries to prepare mid-session apart from the origin.
     */
    private WeakReference<AlivcPlayerView> sessionOriginRef;

    private AliPlayer adoptedPlayer;
    private WeakReference<AlivcPlayerView> deferredViewRef;

    /** True when the FLOAT session paused playback on app-background; cleared on foreground resume. */
    private boolean floatPausedByBackground = false;

    /** Which kind of session is running (NONE when nothing is floating). */
    private volatile SessionKind sessionKind = SessionKind.NONE;

    /** Live system-PiP overlay — null outside SYSTEM_PIP. */
    private PiPVideoOverlay pipOverlay;
    /** Live custom float window — null outside FLOAT. */
    private FloatingVideoWindow floatWindow;

    public enum FloatStopReason { JS_STOP, RESTORE_TAP, X_CLOSE }

    private AlivcPlayerManager() {}

    public static synchronized AlivcPlayerManager getInstance() {
        if (instance == null) {
            instance = new AlivcPlayerManager();
        }
        return instance;
    }

    public void init(Context context, Activity activity) {
        setActivity(activity);
    }

    public void setActivity(Activity activity) {
        if (activity != null) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    private AlivcPlayerView activeView() {
        return activeViewRef != null ? activeViewRef.get() : null;
    }

    private AlivcPlayerView sessionOrigin() {
        return sessionOriginRef != null ? sessionOriginRef.get() : null;
    }

    // ── Lifecycle hooks ────────────────────────────────────────────────

    public void notifyPlayerState(AlivcPlayerView view, int state) {
        // State 3 is the only value treated as started; any other state from the active view
        // clears the started flag, while other views' non-started states are ignored.
        boolean isStarted = (state == IPlayer.started);
        AlivcPlayerView current = activeView();
        if (isStarted) {
            this.activeViewRef = new WeakReference<>(view);
            this.activePlayerStarted = true;
        } else if (current == view) {
            this.activePlayerStarted = false;
        }
        Activity activity = getActivity();
        // Posted to the main thread because setPictureInPictureParams touches the activity; the
        // activity is captured now, so a later setActivity does not redirect this update.
        if (activity != null) mainHandler.post(() -> updatePiPParams(activity));
    }

    public void notifyViewBounds(AlivcPlayerView view, int left, int top,
                                 int width, int height) {
        if (activeView() == view) {
            // Stored as an absolute rect from left/top plus size, e.g. (10, 20, 300, 400) becomes
            // Rect(10, 20, 310, 420). Bounds from any view other than the active one are dropped.
            this.videoViewRect = new Rect(left, top, left + width, top + height);
        }
    }

    public void notifyViewDetached(AlivcPlayerView view) {
        if (activeView() == view) {
            this.activeViewRef = null;
            this.activePlayerStarted = false;
            this.videoViewRect = null;
        }
    }

    // ── PiP modes ────────────────────────────────────────────────────

    private boolean systemPiPAllowed() {
        // System PiP is refused while the custom float window is running, so the two sessions
        // never overlap.
        return activePlayerStarted && sessionKind != SessionKind.FLOAT;
    }

    private PictureInPictureParams buildSystemPiPParams() {
        // Derive aspect ratio from the active view's actual video
        // dimensions if we have them; otherwise fall back to the 9:16
        // ratio above.
        Rational aspectRatio = PIP_ASPECT_RATIO;
        AlivcPlayerView view = activeView();
        if (view != null) {
            Rational viewRatio = view.getVideoAspectRatio();
            if (viewRatio != null) aspectRatio = clampPiPAspect(viewRatio);
        }

        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        builder.setAspectRatio(aspectRatio);

        // Source rect hint is the crop region for the entry/exit animation;
        // it is cropped to the same aspect ratio as the PiP window.
        if (videoViewRect != null) {
            builder.setSourceRectHint(cropRectToAspect(videoViewRect, aspectRatio));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(systemPiPAllowed()).setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    /** PiP rejects aspect outside [1/2.39, 2.39/1]. Pre-empt that. */
    private static Rational clampPiPAspect(Rational raw) {
        float v = raw.floatValue();
        // Both bounds are 2.39:1 expressed as integer ratios, e.g. a 9:32 video (0.28) is clamped
        // to 100:239.
        if (v < 1f / 2.39f) return new Rational(100, 239);  // ~0.418
        if (v > 2.39f)      return new Rational(239, 100);  // ~2.39
        return raw;
    }

    /** Crop `source` to match `targetRatio` while keeping the source's
     *  geometric center. No-op if the source already matches. */
    private static Rect cropRectToAspect(Rect source, Rational targetRatio) {
        float target = targetRatio.floatValue();
        // Zero or negative sizes or ratio would divide by zero or give a negative crop, so the
        // rect is returned unchanged.
        if (target <= 0 || source.width() <= 0 || source.height() <= 0) return source;

        Rect out = new Rect(source);
        float srcRatio = (float) source.width() / source.height();
        if (srcRatio > target) {
            // Source is too wide — narrow the width around its center.
            int newWidth = Math.round(source.height() * target);
            out.left = source.left + (source.width() - newWidth) / 2;
            out.right = out.left + newWidth;
        } else if (srcRatio < target) {
            // Source is too tall — shorten the height around its center.
            int newHeight = Math.round(source.width() / target);
            out.top = source.top + (source.height() - newHeight) / 2;
            out.bottom = out.top + newHeight;
        }
        return out;
    }

    public void updatePiPParams(Activity activity) {
        if (activity == null) return;
        // While system PiP is showing, its params are left untouched so the running window is not
        // reshaped mid-session.
        if (sessionKind == SessionKind.SYSTEM_PIP) return;
        try {
            activity.setPictureInPictureParams(buildSystemPiPParams());
        } catch (Exception e) {
            Log.e(TAG, "PiP Error: " + e.getMessage());
        }
    }

    public void pauseAfterPiPClose() {
        AlivcPlayerView view = activeView();
        if (view != null) view.pauseFromPiPClose();
        AliPlayerPiPEventsModule.sendPiPStoppedEvent();
    }

    public void notifyAppResumed() {
        AlivcPlayerView view = activeView();
        if (view != null) view.reconnectFromForeground();

        WeakReference<AlivcPlayerView> ref = deferredViewRef;
        AlivcPlayerView deferred = (ref != null) ? ref.get() : null;
        // A deferred view that is also the active view is reconnected only once.
        if (deferred != null && deferred != view) {
            deferred.reconnectFromForeground();
        }

        // Only resumes playback that notifyAppStopped paused itself; a FLOAT player the user
        // paused stays paused.
        if (sessionKind == SessionKind.FLOAT && floatPausedByBackground) {
            floatPausedByBackground = false;
            AliPlayer player = currentSessionPlayer();
            if (player != null) {
                player.start();
            }
        }
    }

    public void notifyAppStopped() {
        Activity activity = getActivity();
        // In system PiP the app stops while still visible, so the float player keeps playing in
        // that case.
        boolean wasInPiP = (activity != null && activity.isInPictureInPictureMode());
        if (sessionKind == SessionKind.FLOAT && !wasInPiP) {
            AliPlayer player = currentSessionPlayer();
            if (player != null) {
                player.pause();
                floatPausedByBackground = true;
            }
        }
    }

    public void notifyVideoSizeChanged(AlivcPlayerView view) {
        if (activeView() == view) {
            Activity activity = getActivity();
            if (activity != null) {
                mainHandler.post(() -> {
                    updatePiPParams(activity);
                    if (pipOverlay != null) {
                        pipOverlay.setVideoSize(view.getVideoWidth(), view.getVideoHeight());
                    }
                });
            }
        }
    }

    public void notifyPiPModeChanged(boolean isInPiP, boolean closed) {
        if (isInPiP) {
            startSystemPiPSession();
        } else {
            endSystemPiPSession(closed);
        }
        AliPlayerPiPEventsModule.sendPiPModeChangedEvent(isInPiP);
    }

    // ── System PiP overlay session ──────────────────────────────────

    private void startSystemPiPSession() {
        AlivcPlayerView view = activeView();
        Activity activity = getActivity();
        // Any session already running, or a leftover overlay, blocks a second start; the call is
        // logged and ignored.
        if (view == null || activity == null
                || sessionKind != SessionKind.NONE
                || pipOverlay != null) {
            Log.w(TAG, "startSystemPiPSession skipped (active=" + (view != null)
                    + " kind=" + sessionKind + ")");
            return;
        }

        Log.d(TAG, "startSystemPiPSession view=" + view.hashCode());
        sessionKind = SessionKind.SYSTEM_PIP;
        sessionOriginRef = new WeakReference<>(view);
        // A new session starts with no adopted player; currentSessionPlayer then reads the origin
        // view's player.
        adoptedPlayer = null;
        view.markFloating(true);
        view.setSystemPiPActive(true);

        pipOverlay = new PiPVideoOverlay(activity,
                view.getVideoWidth(), view.getVideoHeight(),
                new PiPVideoOverlay.Listener() {
                    @Override
                    public void onSurfaceReady(SurfaceHolder holder) {
                        AliPlayer player = currentSessionPlayer();
                        if (player != null) {
                            player.setSurface(holder.getSurface());
                        }
                    }

                    @Override
                    public void onSurfaceLost() {
                        AliPlayer player = currentSessionPlayer();
                        if (player != null) {
                            player.setSurface(null);
                        }
                    }
                });
        pipOverlay.show(activity);
    }

    private void endSystemPiPSession(boolean closed) {
        // The overlay is always dismissed, even when no SYSTEM_PIP session is recorded, so no
        // stray window survives.
        dismissPiPOverlayOnly();

        if (sessionKind != SessionKind.SYSTEM_PIP) return;
        Log.d(TAG, "endSystemPiPSession closed=" + closed);

        AlivcPlayerView origin = sessionOrigin();
        // The origin can take its player back only if it never handed it over to the manager.
        boolean usable = adoptedPlayer == null && origin != null && origin.isUsableForRebind();

        WeakReference<AlivcPlayerView> ref = deferredViewRef;
        AlivcPlayerView deferred = (ref != null) ? ref.get() : null;
        // The deferred view is consumed here so it is resumed at most once per session.
        deferredViewRef = null;

        AlivcPlayerView resumeView = null;
        if (usable) {
            origin.setSystemPiPActive(false);
            origin.rebindFromFloat(true);
            resumeView = deferred;
        } else if (!closed && adoptedPlayer != null && deferred != null && deferred.isUsableForRebind()) {
            // Hand the adopted player over to the view that deferred its prepare.
            AliPlayer player = adoptedPlayer;
            adoptedPlayer = null;
            // The session error handler is removed before the new owner installs its own
            // listeners.
            player.setOnErrorListener(null);
            deferred.adoptSessionPlayer(player);
        } else {
            releaseAdoptedPlayer();
            resumeView = deferred;
        }
        // Reset before resuming the deferred view, so its prepare no longer sees a SYSTEM_PIP
        // session and is not deferred again.
        resetSession();

        if (resumeView != null) {
            resumeView.setSystemPiPActive(false);
            if (closed) {
                // After a close the app is in the background, so the deferred prepare waits for
                // the foreground reconnect.
                resumeView.deferToForegroundReconnect();
            } else {
                resumeView.resumeDeferredPrepare();
            }
        }
    }

    boolean shouldDeferPrepare(AlivcPlayerView view) {
        if (sessionKind != SessionKind.SYSTEM_PIP) return false;
        // Only non-origin views are deferred; the latest one replaces any earlier deferred view.
        if (sessionOrigin() == view) return false;
        deferredViewRef = new WeakReference<>(view);
        Log.d(TAG, "Deferring prepare during system PiP view=" + view.hashCode());
        return true;
    }

    private void dismissPiPOverlayOnly() {
        if (pipOverlay != null) {
            pipOverlay.dismiss();
            pipOverlay = null;
        }
    }

    // ── Public PiP / float commands ──────────────────────────────

    public void enterPiP(Activity activity) {
        // Requires a started active view and no FLOAT session; otherwise the request is silently
        // dropped.
        if (!systemPiPAllowed()) return;
        activity.enterPictureInPictureMode(buildSystemPiPParams());
    }

    /**
     * Bring `view`'s current playback into the custom float window.
     * Ignored while a system PiP session is running.
     */
    public void startFloat(AlivcPlayerView view) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || view == null) {
            Log.w(TAG, "startFloat aborted — no usable activity");
            // Tells the view the float did not start so the JS side does not stay in a pending
            // state.
            if (view != null) view.emitPiPStatusChange(false);
            return;
        }
        if (sessionKind == SessionKind.SYSTEM_PIP) {
            return;
        }
        if (sessionKind == SessionKind.FLOAT) {
            // Repeating startFloat for the same origin does nothing; a different view replaces the
            // running float session, and the replaced origin takes its own player back, paused,
            // unless the session adopted it.
            AlivcPlayerView origin = sessionOrigin();
            if (origin == view) return;
            teardownFloatWindowOnly();
            if (adoptedPlayer == null && origin != null && origin.isUsableForRebind()) origin.rebindFromFloat(false);
            releaseAdoptedPlayer();
            resetSession();
        }

        Log.d(TAG, "startFloat view=" + view.hashCode());
        sessionKind = SessionKind.FLOAT;
        sessionOriginRef = new WeakReference<>(view);
        adoptedPlayer = null;
        floatPausedByBackground = false;
        view.markFloating(true);

        floatWindow = new FloatingVideoWindow(activity, new FloatingVideoWindow.Listener() {
            @Override public void onRestoreTapped() { stopFloat(FloatStopReason.RESTORE_TAP); }
            @Override public void onCloseTapped()   { stopFloat(FloatStopReason.X_CLOSE); }
            @Override public void onSurfaceReady(SurfaceHolder holder) {
                AliPlayer player = currentSessionPlayer();
                if (player != null) {
                    player.setSurface(holder.getSurface());
                }
            }
            @Override public void onSurfaceSizeChanged() {
                AliPlayer player = currentSessionPlayer();
                if (player != null) {
                    player.surfaceChanged();
                }
            }
            @Override public void onSurfaceLost() {
                AliPlayer player = currentSessionPlayer();
                if (player != null) {
                    player.setSurface(null);
                }
            }
        });
        floatWindow.show();

        view.emitPiPStatusChange(true);
        // Refreshes the PiP params so auto-enter is turned off while the float is running.
        updatePiPParams(activity);
    }

    /**
     * Takes over the player of `view` when it is the origin of the running
     * session, so playback continues in the session overlay.
     */
    public boolean adoptPlayerIfFloating(AlivcPlayerView view) {
        if (sessionKind == SessionKind.NONE || sessionOrigin() != view) return false;
        // Repeated detach calls are idempotent once a player has been adopted.
        if (adoptedPlayer != null) return true;

        AliPlayer handed = view.detachPlayerForFloat();
        if (handed == null) return false;

        this.adoptedPlayer = handed;
        // The view's listeners are cleared so callbacks no longer reach the detached view.
        handed.setOnPreparedListener(null);
        handed.setOnRenderingStartListener(null);
        handed.setOnStateChangedListener(null);
        handed.setOnVideoSizeChangedListener(null);
        handed.setOnErrorListener((info) -> {
            Log.e(TAG, "Session player error (kind=" + sessionKind + ")");
            mainHandler.post(() -> {
                if (sessionKind == SessionKind.FLOAT) {
                    // Errors in FLOAT end the session as a user close; in SYSTEM_PIP they are only
                    // logged.
                    stopFloat(FloatStopReason.X_CLOSE);
                }
            });
        });
        Surface sessionSurface = currentSessionSurface();
        // Without a valid overlay surface, the player is attached later by onSurfaceReady.
        if (sessionSurface != null && sessionSurface.isValid()) {
            handed.setSurface(sessionSurface);
        }

        Log.d(TAG, "Session adopted player from detached view=" + view.hashCode()
                + " kind=" + sessionKind);
        return true;
    }

    public void stopFloat(FloatStopReason reason) {
        if (sessionKind != SessionKind.FLOAT) return;
        Log.d(TAG, "stopFloat reason=" + reason);

        AlivcPlayerView origin = sessionOrigin();
        // An adopted player has no owning view left, so it is disposed instead of rebound.
        boolean canRebind = adoptedPlayer == null
                && origin != null && origin.isUsableForRebind();

        // The window is dismissed first so the surface is released before the player is rebound or
        // disposed.
        teardownFloatWindowOnly();

        if (canRebind) {
            // The X button rebinds without resuming; restore and JS stop pass true.
            origin.rebindFromFloat(reason != FloatStopReason.X_CLOSE);
        } else {
            releaseAdoptedPlayer();
        }
        resetSession();

        if (reason == FloatStopReason.X_CLOSE) {
            AliPlayerPiPEventsModule.sendPiPStoppedEvent();
        } else {
            AliPlayerPiPEventsModule.sendPiPRestoreEvent();
        }

        Activity activity = getActivity();
        if (activity != null) updatePiPParams(activity);
    }

    // ── Session-internal helpers ────────────────────────────────

    /** Returns the player the active session is pushing frames through. */
    private AliPlayer currentSessionPlayer() {
        // Once adopted, the manager's player takes priority over anything the origin view reports.
        if (adoptedPlayer != null) return adoptedPlayer;
        AlivcPlayerView origin = sessionOrigin();
        return origin != null ? origin.getPlayerForFloat() : null;
    }

    /** Returns the Surface owned by the current overlay for the FLOAT
     *  window or system-PiP overlay — whichever is active. */
    private Surface currentSessionSurface() {
        if (sessionKind == SessionKind.FLOAT && floatWindow != null && floatWindow.isAttached()) {
            return floatWindow.getSurfaceHolder().getSurface();
        }
        if (sessionKind == SessionKind.SYSTEM_PIP && pipOverlay != null && pipOverlay.isAttached()) {
            return pipOverlay.getSurfaceHolder().getSurface();
        }
        return null;
    }

    private void teardownFloatWindowOnly() {
        if (floatWindow != null) {
            floatWindow.dismiss();
            floatWindow = null;
        }
    }

    private void releaseAdoptedPlayer() {
        if (adoptedPlayer == null) return;
        AliPlayer player = adoptedPlayer;
        adoptedPlayer = null;
        AlivcPlayerView.disposePlayer(player);
    }

    private void resetSession() {
        AlivcPlayerView origin = sessionOrigin();
        // Clears the floating mark on the origin before its reference is dropped.
        if (origin != null) origin.markFloating(false);
        sessionOriginRef = null;
        sessionKind = SessionKind.NONE;
        floatPausedByBackground = false;
    }

    private enum SessionKind { NONE, FLOAT, SYSTEM_PIP }

    public void notifyActivityDestroyed(Activity activity) {
        dismissPiPOverlayOnly();
        teardownFloatWindowOnly();
        if (sessionKind != SessionKind.NONE) {
            releaseAdoptedPlayer();
            resetSession();
        }
        deferredViewRef = null;
        // Only clears the stored activity when it is the destroyed one, keeping any newer activity
        // registered.
        if (getActivity() == activity) activityRef = null;
    }

}
