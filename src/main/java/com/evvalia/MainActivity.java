package com.evvalia;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.evvalia.LivePlayerBridge.AlivcPlayerManager;
import com.facebook.react.ReactActivity;

/**
 * The app's activity. Forwards its lifecycle to {@link AlivcPlayerManager}, which drives the float and
 * system PiP sessions of the player views.
 */
public class MainActivity extends ReactActivity {

    /** True between onStart and onStop; a PiP window that ends while stopped was dismissed. */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume, so the manager holds the instance in front even after
        // the activity is recreated.
        AlivcPlayerManager.getInstance().setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlivcPlayerManager.getInstance().setActivity(this);
        AlivcPlayerManager.getInstance().notifyAppResumed();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Closing the PiP window stops the activity before the mode change arrives; expanding it
        // back keeps the activity started.
        boolean closed = !isInPictureInPictureMode && !started;
        AlivcPlayerManager.getInstance().notifyPiPModeChanged(isInPictureInPictureMode, closed);
        if (closed) {
            AlivcPlayerManager.getInstance().pauseAfterPiPClose();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // From Android 12 the PiP params' auto-enter takes the activity into PiP on leaving.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            AlivcPlayerManager.getInstance().enterPiP(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared after super.onStop(), so a PiP mode change arriving from now on counts as a
        // close.
        started = false;
        AlivcPlayerManager.getInstance().notifyAppStopped();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy(), while the activity is still whole, so the manager can
        // let go of this instance.
        AlivcPlayerManager.getInstance().notifyActivityDestroyed(this);
        super.onDestroy();
    }
}
