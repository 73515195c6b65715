/*
 * Keeps one process-wide AlivcLivePusher, created lazily by init with a fixed 720p, 30 fps,
 * portrait, back-camera config. setPreview, stopPreviewIfBound and destroy() do nothing while no
 * pusher exists, so init must come first. setPreview binds the preview to a SurfaceView and
 * records it weakly, so stopPreviewIfBound can tell whether a view being torn down still owns the
 * preview. destroy clears the pusher and the bound view only when the pusher it destroys is the
 * current one.
 */
package com.evvalia.LivePushBridge;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;

import java.lang.ref.WeakReference;

/**
 * 單例類，用於管理阿里雲推流器。
 */
public class AlivcPusherManager {

    private static final String TAG = "AlivcPusherManager";
    private static AlivcPusherManager instance;
    // 当前绑定预览的视图，弱引用以免泄漏
    private WeakReference<SurfaceView> boundPreviewRef;
    private AlivcLivePushConfig mAlivcLivePushConfig;
    /**
     * volatile so each read sees the latest pusher assigned or cleared by init or destroy on
     * another thread.
     */
    private volatile AlivcLivePusher mAlivcLivePusher;

    private AlivcPusherManager() {
        // Private constructor
    }

    public static synchronized AlivcPusherManager getInstance() {
        if (instance == null) {
            instance = new AlivcPusherManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Once a pusher exists, a later init returns at once and keeps the first context and
        // config.
        if (mAlivcLivePusher == null) {
            mAlivcLivePushConfig = new AlivcLivePushConfig();
            // 设置推流分辨率，参考AlivcResolutionEnum
            mAlivcLivePushConfig.setResolution(AlivcResolutionEnum.RESOLUTION_720P);
            // 设置推流帧率，参考AlivcFpsEnum
            mAlivcLivePushConfig.setFps(AlivcFpsEnum.FPS_30);
            // 设置推流预览方向
            mAlivcLivePushConfig.setPreviewOrientation(AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT);
            // 设置摄像头，默认后置
            mAlivcLivePushConfig.setCameraType(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK);

            mAlivcLivePusher = new AlivcLivePusher();

            try {
                mAlivcLivePusher.init(context, mAlivcLivePushConfig);
            } catch (Exception e) {
                e.printStackTrace();
                // A pusher whose init failed is not kept: the next init builds a new one, and the
                // caller sees the failure.
                mAlivcLivePusher = null;
                throw e;
            }
        }
    }

    public AlivcLivePusher getPusher() {
        return mAlivcLivePusher;
    }

    public SurfaceView getBoundPreview() {
        // Copied to a local so the null check and get() use the same reference even if another
        // thread clears the field in between.
        WeakReference<SurfaceView> boundPreviewRef = this.boundPreviewRef;
        if (boundPreviewRef != null) {
            return boundPreviewRef.get();
        }
        return null;
    }

    public void setPreview(SurfaceView previewView) {
        if (mAlivcLivePusher != null) {
            try {
                // The old preview is stopped before the new view starts; if either call throws,
                // the previous view stays recorded as bound.
                mAlivcLivePusher.stopPreview();
                mAlivcLivePusher.startPreview(previewView);
                boundPreviewRef = new WeakReference<>(previewView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 仅当该视图仍是当前绑定的预览视图时才停止预览
    public void stopPreviewIfBound(SurfaceView view) {
        if (view != null && mAlivcLivePusher != null) {
            WeakReference<SurfaceView> boundPreviewRef = this.boundPreviewRef;
            // Identity comparison; a collected view reads as null and so never matches the
            // non-null view passed in.
            if ((boundPreviewRef != null ? boundPreviewRef.get() : null) == view) {
                // Cleared before stopPreview so the binding is dropped even when stopPreview
                // throws.
                this.boundPreviewRef = null;
                try {
                    mAlivcLivePusher.stopPreview();
                    Log.d(TAG, "stopPreview on teardown of bound view=" + view.hashCode());
                } catch (Exception e) {
                    Log.w(TAG, "stopPreview during teardown failed (likely already stopped)", e);
                }
            }
        }
    }

    public void destroy() {
        destroy(mAlivcLivePusher);
    }

    public void destroy(AlivcLivePusher pusher) {
        if (pusher != null) {
            try {
                pusher.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If init has since made a newer pusher, destroying the old one leaves the newer
            // pusher and its bound view in place.
            if (mAlivcLivePusher == pusher) {
                mAlivcLivePusher = null;
                boundPreviewRef = null;
            }
        }
    }
}
