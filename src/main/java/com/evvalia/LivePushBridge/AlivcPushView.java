/*
 * A FrameLayout holding a SurfaceView that becomes the pusher's camera preview target. Once the
 * surface is created, it hands the SurfaceView to AlivcPusherManager.setPreview. When the surface
 * is destroyed or the view leaves the window, it asks the manager to stop the preview only if this
 * SurfaceView is the bound one. JS can also trigger attachPusher through the bindPusher command,
 * but it binds only once the surface is ready.
 */
package com.evvalia.LivePushBridge;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class AlivcPushView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "AlivcPushView";
    private SurfaceView surfaceView;
    /**
     * True from surfaceCreated until release, and gates attachPusher.
     */
    private boolean isSurfaceReady = false;

    public AlivcPushView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    /**
     * An early bindPusher only logs; surfaceCreated calls this again once the surface exists, so
     * that request still ends in a bind.
     */
    public void attachPusher() {
        if (isSurfaceReady) {
            Log.d(TAG, "🚀 Attaching pusher to surface");
            AlivcPusherManager.getInstance().setPreview(surfaceView);
        } else {
            Log.d(TAG, "⏳ Surface not ready, waiting...");
        }
    }

    /** 释放预览绑定（仅在本 view 已绑定时生效） */
    public void release() {
        // The flag is cleared first so a bindPusher arriving after release does not bind a
        // destroyed surface.
        isSurfaceReady = false;
        AlivcPusherManager.getInstance().stopPreviewIfBound(surfaceView);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        attachPusher();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface 销毁时释放预览绑定；release() 仅在本 view 已绑定时才停止预览。
        Log.d(TAG, "surfaceDestroyed view=" + hashCode());
        release();
    }

    // 脱离视图树时也释放一次，不依赖 Surface 销毁回调是否触发。
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release can run both here and from surfaceDestroyed; the manager only stops the preview
        // when this SurfaceView is the one bound.
        release();
    }
}
