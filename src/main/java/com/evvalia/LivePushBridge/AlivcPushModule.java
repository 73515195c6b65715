/*
 * React Native module that drives the single AlivcLivePusher held by AlivcPusherManager. JS calls
 * initPusher, then startPush(url), pause/resume/mute/switchCamera and stopPush; the pusher calls
 * are posted to the main thread and promises resolve there. SDK status, network and error
 * callbacks are forwarded to JS as onPushStatusChange and onPushError device events. Teardown
 * stops push and preview, then destroys the pusher later, either from onPushStopped or from a 1000
 * ms fallback, with a further 300 ms delay; pusherEpoch, bumped on each initPusher, cancels a
 * pending destroy. The module also arms a QrFrameScanner on the pusher and builds screenshots from
 * the preview surface plus the window's views.
 */
package com.evvalia.LivePushBridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePushStatsInfo;
import com.alivc.live.pusher.AlivcLivePusher;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlivcPushModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private final ReactApplicationContext reactContext;
    /**
     * The epoch, the pending-destroy fields and qrScanner are only read and written inside
     * runnables on this main-looper handler, which keeps them on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 推流器代次：initPusher 时自增，挂起的销毁记录当时的代次。
    // 代次不匹配的延迟销毁会被丢弃，避免误销毁新初始化的推流器。
    private int pusherEpoch = 0;
    // 待销毁推流器（见 scheduleDeferredDestroy）
    private AlivcLivePusher pendingDestroyTarget = null;
    /**
     * -1 means no destroy is pending. Epochs start at 0 and only grow, so -1 never matches a real
     * epoch captured by scheduleDeferredDestroy.
     */
    private int pendingDestroyEpoch = -1;
    /**
     * Holds the 1000 ms fallback runnable so it can be removed when onPushStopped runs the destroy
     * first or when a new initPusher cancels it.
     */
    private Runnable pendingDestroyFallback = null;

    /**
     * Created lazily by the first armQrScan and reused afterwards; teardownPusher detaches it from
     * the pusher.
     */
    private QrFrameScanner qrScanner;

    /** 截图拼合在后台线程做 Bitmap 合成 + JPEG 编码，避免阻塞主线程 */
    private final ExecutorService screenshotExecutor = Executors.newSingleThreadExecutor();

    public AlivcPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "AlivcPushModule";
    }

    @ReactMethod
    public void initConfig(ReadableMap config, Promise promise) {
        try {
            // 推流 url 在 startPush(url) 时传入，这里仅占位以兼容 JS 调用序列
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("CONFIG_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void initPusher(Promise promise) {
        try {
            // The epoch bump is posted to the main thread, where all destroy state lives. A
            // teardown that was queued before this post still runs first, and its pending destroy
            // is then cancelled by this bump.
            AlivcPusherManager.getInstance().init(reactContext);
            // 自增推流器代次：取消挂起的销毁
            mainHandler.post(() -> {
                pusherEpoch++;
                cancelPendingDestroy();
            });
            // Listeners are attached before the promise resolves, so the first preview and push
            // callbacks reach JS.
            setupListeners();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("INIT_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void startPreview(Promise promise) {
        // 预览在显示 AlivcPushView 时由绑定的预览 Surface 开启；
        // 此处作为 JS 调用序列的占位，本身不执行额外启动操作
        promise.resolve(true);
    }

    @ReactMethod
    public void startPush(String url, Promise promise) {
        // The pusher is looked up on the calling thread; if it is null the call rejects at once,
        // without posting to the main thread.
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher != null) {
            mainHandler.post(() -> {
                pusher.startPush(url);
                promise.resolve(true);
            });
        } else {
            promise.reject("NO_PUSHER", "Pusher not initialized");
        }
    }

    @ReactMethod
    public void stopPush(Promise promise) {
        AlivcPusherManager pm = AlivcPusherManager.getInstance();
        // With no pusher this resolves false instead of rejecting, as pausePush, resumePush and
        // switchCamera do; startPush and setMute reject with NO_PUSHER instead.
        if (pm.getPusher() != null) {
            mainHandler.post(() -> {
                // The promise resolves once stop has been requested; the pusher itself is
                // destroyed later by the deferred path.
                teardownPusher();
                promise.resolve(true);
            });
        } else {
            promise.resolve(false);
        }
    }

    /**
     * 拆机顺序：
     *   stopPush() → stopPreview() → scheduleDeferredDestroy() 延迟真销毁
     */
    private void teardownPusher() {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher == null) return;

        // The scanner is detached before stopPush so it is no longer hooked to a pusher that is
        // about to be destroyed.
        if (qrScanner != null) qrScanner.detachFromPusher();
        // A failure in stop is printed and swallowed so the deferred destroy below is still
        // scheduled.
        try {
            pusher.stopPush();
            pusher.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scheduleDeferredDestroy(pusher);
    }

    /**
     * 延迟真销毁：在 onPushStopped 回调中执行；超时兜底 1000ms。
     */
    private void scheduleDeferredDestroy(final AlivcLivePusher p) {
        if (p == null) return;
        // Only one destroy can be pending. A new schedule replaces the earlier fallback and
        // overwrites target and epoch, so a stop callback from the earlier pusher no longer
        // matches the target.
        if (pendingDestroyFallback != null) mainHandler.removeCallbacks(pendingDestroyFallback);
        pendingDestroyTarget = p;
        // Example: after two initPusher calls pusherEpoch is 2, so this destroy is tagged 2; a
        // third initPusher moves the epoch to 3 and cancels it.
        final int epoch = pusherEpoch;
        pendingDestroyEpoch = epoch;
        pendingDestroyFallback = () -> runDeferredDestroy(p, epoch);
        // The fallback fires after 1000 ms only if onPushStopped has not already run the destroy,
        // which removes this runnable.
        mainHandler.postDelayed(pendingDestroyFallback, 1000);
    }

    private void runDeferredDestroy(final AlivcLivePusher p, final int epoch) {
        // pendingDestroyEpoch != epoch：代次已变，此次真销毁已被取消
        if (p == null || p != pendingDestroyTarget || epoch != pendingDestroyEpoch) return;
        pendingDestroyTarget = null;
        pendingDestroyEpoch = -1;
        // Reached first through onPushStopped, this removes the 1000 ms fallback so it cannot fire
        // afterwards.
        if (pendingDestroyFallback != null) {
            mainHandler.removeCallbacks(pendingDestroyFallback);
            pendingDestroyFallback = null;
        }
        // Listeners are detached first so callbacks raised during destroy no longer send events or
        // re-enter this method; any error here is ignored.
        try { p.setLivePushInfoListener(null); p.setLivePushErrorListener(null); p.setLivePushNetworkListener(null); } catch (Exception e) {}
        // Once posted, this 300 ms destroy is not checked against the epoch or cancelled by
        // cancelPendingDestroy. In the worst case destroy comes about 1300 ms after teardown (1000
        // ms fallback plus 300 ms).
        mainHandler.postDelayed(() -> AlivcPusherManager.getInstance().destroy(p), 300);
    }

    /**
     * Clears all three pending fields, so a later onPushStopped for the old pusher fails the
     * target check in runDeferredDestroy.
     */
    private void cancelPendingDestroy() {
        if (pendingDestroyFallback != null) {
            mainHandler.removeCallbacks(pendingDestroyFallback);
            pendingDestroyFallback = null;
        }
        pendingDestroyTarget = null;
        pendingDestroyEpoch = -1;
    }

    @ReactMethod
    public void armQrScan(ReadableMap options, Promise promise) {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher == null) {
            promise.reject("no_pusher", "Pusher not initialized. Call initPusher first");
            return;
        }
        mainHandler.post(() -> {
            // sendEventMap is passed as the scanner's event sink, so whatever it emits goes out as
            // device events only while a React instance is active.
            if (qrScanner == null) qrScanner = new QrFrameScanner();
            // 返回 null 表示成功，否则为错误信息
            String error = qrScanner.arm(reactContext, pusher, options, this::sendEventMap);
            if (error == null) {
                promise.resolve(true);
            } else {
                promise.reject("qr_arm_failed", error);
            }
        });
    }

    @ReactMethod
    public void disarmQrScan(Promise promise) {
        mainHandler.post(() -> {
            // Resolves true even if no scanner was ever created.
            if (qrScanner != null) qrScanner.disarm();
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void pausePush(Promise promise) {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher != null) {
            mainHandler.post(() -> {
                pusher.pause();
                promise.resolve(true);
            });
        } else {
            promise.resolve(false);
        }
    }

    //流内静音
    @ReactMethod
    public void setMute(boolean mute, Promise promise) {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher != null) {
            mainHandler.post(() -> {
                pusher.setMute(mute);
                // Resolves with the requested mute value, not with a state read back from the SDK.
                promise.resolve(mute);
            });
        } else {
            promise.reject("NO_PUSHER", "Pusher not initialized");
        }
    }

    @ReactMethod
    public void resumePush(Promise promise) {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher != null) {
            mainHandler.post(() -> {
                pusher.resume();
                promise.resolve(true);
            });
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void switchCamera(Promise promise) {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher != null) {
            mainHandler.post(() -> {
                pusher.switchCamera();
                promise.resolve(true);
            });
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void captureScreenshot(Promise promise) {
        // The Activity is read on the calling thread; without one the call rejects before any work
        // is posted.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "No current activity");
            return;
        }
        mainHandler.post(() -> {
            SurfaceView preview = AlivcPusherManager.getInstance().getBoundPreview();
            // PixelCopy needs a live surface of nonzero size, so an unbound, unlaid-out or invalid
            // preview is rejected here.
            if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0
                    || !preview.getHolder().getSurface().isValid()) {
                promise.reject("no_preview", "Pusher preview not bound or surface invalid");
                return;
            }
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
                promise.reject("no_window", "Decor view not laid out");
                return;
            }
            // Stage 1（主线程）：视频像素 + UI 像素 + 视频位置
            final Bitmap videoBmp = Bitmap.createBitmap(
                    preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                // The result callback arrives on mainHandler, so the decor.draw below runs on the
                // UI thread, as View drawing requires.
                PixelCopy.request(preview, videoBmp, result -> {
                    if (result != PixelCopy.SUCCESS) {
                        videoBmp.recycle();
                        promise.reject("pixelcopy_failed", "PixelCopy error " + result);
                        return;
                    }
                    // UI 像素 + 视频在窗口中的位置
                    final Bitmap uiBmp;
                    final int preX, preY;
                    try {
                        uiBmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                        // View drawing leaves out SurfaceView pixels, which is why the video is
                        // copied separately through PixelCopy.
                        decor.draw(new Canvas(uiBmp));
                        int[] loc = new int[2];
                        // Window coordinates share the decor view's origin. A preview at (0, 220)
                        // is drawn 220 px down in the combined image.
                        preview.getLocationInWindow(loc);
                        preX = loc[0];
                        preY = loc[1];
                    } catch (Throwable t) {
                        videoBmp.recycle();
                        promise.reject("ui_pass_failed", t);
                        return;
                    }
                    // Stage 2（后台线程）：Bitmap 合成 + JPEG 编码，不阻塞主线程
                    screenshotExecutor.execute(() -> {
                        try {
                            Bitmap combined = Bitmap.createBitmap(
                                    decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(combined);
                            // The black fill shows wherever neither the video nor the opaque UI
                            // covers the frame.
                            canvas.drawColor(Color.BLACK);
                            canvas.drawBitmap(videoBmp, preX, preY, null);   // 视频按其窗口位置铺底
                            canvas.drawBitmap(uiBmp, 0, 0, null);            // UI 叠加（透明区透出视频）
                            videoBmp.recycle();
                            uiBmp.recycle();
                            File file = File.createTempFile("live-capture-", ".jpg", reactContext.getCacheDir());
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                combined.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            }
                            combined.recycle();
                            promise.resolve(Uri.fromFile(file).toString());
                        } catch (Throwable t) {
                            // If composing fails after the sources were already recycled,
                            // recycling them again is a no-op.
                            videoBmp.recycle();
                            uiBmp.recycle();
                            promise.reject("compose_failed", t);
                        }
                    });
                }, mainHandler);
            } catch (Throwable t) {
                videoBmp.recycle();
                promise.reject("pixelcopy_request_failed", t);
            }
        });
    }

    /**
     * Installs listeners on whichever pusher the manager currently holds. Every status goes out
     * under the single event name onPushStatusChange, with a status string.
     */
    private void setupListeners() {
        AlivcLivePusher pusher = AlivcPusherManager.getInstance().getPusher();
        if (pusher == null) return;

        pusher.setLivePushInfoListener(new AlivcLivePushInfoListener() {
            @Override public void onPreviewStarted(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "preview_started");
            }
            @Override public void onFirstFramePreviewed(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "first_frame_previewed");
            }
            @Override public void onPushStarted(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "push_started");
            }
            @Override public void onFirstFramePushed(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "first_frame_pushed");
            }
            @Override public void onPushPaused(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "push_paused");
            }
            @Override public void onPushResumed(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "push_resumed");
            }
            // The current pendingDestroyEpoch is passed, so the epoch check always passes and only
            // p == pendingDestroyTarget decides. A stop that teardownPusher did not schedule finds
            // no matching target and is ignored.
            @Override public void onPushStopped(final AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "push_stopped");
                // 推流已停止：立即执行挂起的延迟销毁（内部再延迟 300ms 真正 destroy）
                mainHandler.post(() -> runDeferredDestroy(p, pendingDestroyEpoch));
            }
            @Override public void onPreviewStopped(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "preview_stopped");
            }
            // These SDK callbacks are not forwarded to JS.
            @Override public void onPushRestarted(AlivcLivePusher p) {}
            @Override public void onAdjustBitrate(AlivcLivePusher p, int cur, int tar) {}
            @Override public void onAdjustFps(AlivcLivePusher p, int fps, int tar) {}
            @Override public void onDropFrame(AlivcLivePusher p, int before, int after) {}
            @Override public void onPushStatistics(AlivcLivePusher p, AlivcLivePushStatsInfo info) {}
        });

        pusher.setLivePushErrorListener(new AlivcLivePushErrorListener() {
            @Override public void onSystemError(AlivcLivePusher p, AlivcLivePushError err) {
                sendError(err.getCode(), err.getMsg());
            }
            @Override public void onSDKError(AlivcLivePusher p, AlivcLivePushError err) {
                sendError(err.getCode(), err.getMsg());
            }
        });

        pusher.setLivePushNetworkListener(new AlivcLivePushNetworkListener() {
            @Override public void onNetworkPoor(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "network_poor");
            }
            @Override public void onNetworkRecovery(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "network_recovered");
            }
            @Override public void onReconnectStart(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "reconnect_start");
            }
            @Override public void onReconnectFail(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "reconnect_failed");
            }
            @Override public void onReconnectSucceed(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "reconnect_success");
            }
            @Override public void onConnectFail(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "connection_failed");
            }
            @Override public void onConnectionLost(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "connection_lost");
            }
            @Override public void onSendDataTimeout(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "timeout");
            }
            @Override public void onSendMessage(AlivcLivePusher p) {}
            // Returning null gives the SDK no value back; JS only receives the auth_overdue
            // status.
            @Override public String onPushURLAuthenticationOverdue(AlivcLivePusher p) {
                sendEvent("onPushStatusChange", "auth_overdue");
                return null;
            }
            @Override public void onPacketsLost(AlivcLivePusher p) {}
        });
    }

    private void sendEvent(String eventName, String status) {
        // Events are dropped when no React instance is active, for example during a reload.
        if (!reactContext.hasActiveCatalystInstance()) return;
        WritableMap params = Arguments.createMap();
        params.putString("status", status);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendEventMap(String eventName, WritableMap params) {
        if (!reactContext.hasActiveCatalystInstance()) return;
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendError(long code, String msg) {
        if (!reactContext.hasActiveCatalystInstance()) return;
        WritableMap params = Arguments.createMap();
        // WritableMap has no long setter, so the error code is sent as a double.
        params.putDouble("code", code);
        params.putString("msg", msg);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onPushError", params);
    }

    // LifecycleEventListener 方法
    @Override
    public void onHostResume() {}
    @Override
    public void onHostPause() {}

    @Override
    public void onHostDestroy() {
        // Both host destroy and invalidate post a teardown. A second run stops the same pusher
        // again and replaces the single pending destroy.
        mainHandler.post(this::teardownPusher);
    }

    @Override
    public void invalidate() {
        // Unregisters first so no further host events reach a module that is shutting down.
        reactContext.removeLifecycleEventListener(this);
        mainHandler.post(this::teardownPusher);
        super.invalidate();
    }

    /**
     * Empty methods that React Native's NativeEventEmitter on the JS side calls when subscriptions
     * are added or removed.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}
}
