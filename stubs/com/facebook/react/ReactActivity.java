// Stand-in for React Native's host (react-android, not served here): a plain Activity, as the host's
// activity is to Android; it runs no JavaScript.
package com.facebook.react;

import android.app.Activity;

public class ReactActivity extends Activity {
}
