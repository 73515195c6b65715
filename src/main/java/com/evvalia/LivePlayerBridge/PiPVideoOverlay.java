/*
 * Builds a black, full-screen FrameLayout that holds a media-overlay SurfaceView, and adds it
 * directly to the Activity's DecorView so it covers the whole window outside the React Native view
 * tree. The constructor wires the SurfaceHolder callback so the Listener hears when a drawable
 * surface exists (surfaceCreated) and when it goes away (surfaceDestroyed). The surface only comes
 * to life after show() puts the container into a window. show() and dismiss() flip the attached
 * flag, so repeated calls do nothing, and setVideoSize can resize the fixed buffer at any time.
 */
package com.evvalia.LivePlayerBridge;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 一个独立的全屏视频 Surface，挂在 Activity 的 DecorView 之上，覆盖整个应用视图。
 *
 * 与 RN 视图树隔离：容器直接加到 DecorView，dismiss() 时从父布局移除。
 */
class PiPVideoOverlay {

    private static final String TAG = "AliPlayer_Debug";

    /**
     * onSurfaceReady comes from surfaceCreated and onSurfaceLost from surfaceDestroyed. Surface
     * size changes are not passed on, so callers render into the holder only between these two
     * calls.
     */
    interface Listener {
        void onSurfaceReady(SurfaceHolder holder);
        void onSurfaceLost();
    }

    private final FrameLayout container;
    private final SurfaceView surfaceView;
    /**
     * Makes show() add the container to the DecorView at most once and makes dismiss() remove it
     * only once.
     */
    private boolean attached = false;

    /**
     * 构造时即创建 SurfaceView；Surface 就绪 / 销毁时通知 listener。
     */
    PiPVideoOverlay(Activity activity, int videoWidth, int videoHeight, final Listener listener) {
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(activity);
        // Media-overlay z-order lets this surface sit above an ordinary SurfaceView elsewhere in
        // the window while still staying behind the window's regular views.
        surfaceView.setZOrderMediaOverlay(true);
        // 以视频尺寸作为 Surface 的固定缓冲区大小
        if (videoWidth > 0 && videoHeight > 0) {
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
        }

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onSurfaceReady(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // no-op
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onSurfaceLost();
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        container.addView(surfaceView, lp);
    }

    /** 更新 Surface 的固定缓冲区尺寸为新的视频分辨率。 */
    void setVideoSize(int videoWidth, int videoHeight) {
        // Same guard as the constructor: for example, 0x720 leaves the previously set fixed size
        // in place.
        if (videoWidth > 0 && videoHeight > 0) {
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
        }
    }

    /** 把容器挂到 Activity 的 DecorView —— 此后它会盖住所有 RN 视图。 */
    void show(Activity activity) {
        // Adding a view that already has a parent throws IllegalStateException, so a repeated
        // show() must return here.
        if (attached) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Added as the last child of the DecorView, so it draws above the content view that hosts
        // the React Native UI.
        decor.addView(container, lp);
        attached = true;
        Log.d(TAG, "PiPVideoOverlay shown");
    }

    void dismiss() {
        if (!attached) return;
        // The parent can be null if the container was removed some other way; the flag is still
        // reset so a later show() can attach again.
        attached = false;
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) parent.removeView(container);
        Log.d(TAG, "PiPVideoOverlay dismissed");
    }

    boolean isAttached() {
        return attached;
    }

    /**
     * The holder exists from construction, but its surface is only usable after onSurfaceReady.
     */
    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }
}
