/*
 * Builds a draggable floating video tile inside the Activity's own decor view: a rounded black
 * FrameLayout holding a SurfaceView and a close button. Surface lifecycle events and taps go
 * straight to the Listener, so the owner binds a player to getSurfaceHolder() and reacts to close
 * and restore. show() places the container bottom-right, above a tab-bar-sized gap and the bottom
 * system inset. dismiss() removes it, and the attached flag makes repeated calls of either one
 * no-ops. A touch either drags the tile by translation and snaps it back inside the margins, or
 * counts as a tap that requests restore.
 */
package com.evvalia.LivePlayerBridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Float overlay hosted in a FrameLayout added directly to the Activity's decor view.
 * This is not a system PiP window — it is part of the Activity's own view tree.
 *
 * Listener callbacks (surface ready / changed / lost, close tap, restore tap) let the
 * enclosing controller wire player binding and UI state transitions.
 */
class FloatingVideoWindow {
  private static final String TAG = "AliPlayer_Debug";

  interface Listener {
    /** SurfaceView surface was created and is ready to draw. */
    void onSurfaceReady(@NonNull SurfaceHolder holder);
    /** SurfaceView surface format or size changed. */
    void onSurfaceSizeChanged();
    /** SurfaceView surface was destroyed. */
    void onSurfaceLost();
    /** User tapped the X button. */
    void onCloseTapped();
    /** User tapped the body. */
    void onRestoreTapped();
  }

  /**
   * Sizes are in dp and converted to pixels by dp(). The tile's height is derived from this width
   * in show().
   */
  private static final int WIDTH_DP = 122;
  private static final int MARGIN_DP = 12;
  private static final int TAB_BAR_HEIGHT_DP = 50;

  private final Activity activity;
  private final Listener listener;
  private final FrameLayout container;
  private final SurfaceView surfaceView;
  /**
   * True between show() and dismiss(). It lets both methods return early when called twice.
   */
  private boolean attached = false;

  FloatingVideoWindow(@NonNull Activity activity, @NonNull Listener listener) {
    this.activity = activity;
    this.listener = listener;

    container = new FrameLayout(activity);
    container.setBackgroundColor(Color.BLACK);
    container.setElevation(dp(12));
    // Rounded corners via outline provider.
    final float cornerRadiusPx = dp(10);
    // The outline is queried with the view's current size, so the corners stay rounded at any
    // size. setClipToOutline then clips drawing to that rounded rectangle.
    container.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
      }
    });
    container.setClipToOutline(true);

    surfaceView = new SurfaceView(activity);
    // Puts this surface above other SurfaceViews in the window, such as the in-app player surface,
    // so the float video is not hidden behind it.
    surfaceView.setZOrderMediaOverlay(true);
    // Callbacks are forwarded without checks; the listener decides whether to bind or unbind the
    // player.
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override public void surfaceCreated(@NonNull SurfaceHolder holder) {
        listener.onSurfaceReady(holder);
      }
      @Override public void surfaceChanged(@NonNull SurfaceHolder holder, int f, int w, int h) {
        listener.onSurfaceSizeChanged();
      }
      @Override public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        listener.onSurfaceLost();
      }
    });
    container.addView(surfaceView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // Added after the surface so it draws on top, pinned to the top-end corner.
    container.addView(buildCloseButton());
    installDragAndTapHandling();
  }

  private View buildCloseButton() {
    TextView close = new TextView(activity);
    close.setText("✕");
    close.setTextColor(Color.WHITE);
    close.setTypeface(Typeface.DEFAULT_BOLD);
    close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    close.setGravity(Gravity.CENTER);
    close.setIncludeFontPadding(false);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(0x99000000);
    close.setBackground(bg);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.END | Gravity.TOP);
    lp.topMargin = dp(6);
    lp.rightMargin = dp(6);
    close.setLayoutParams(lp);
    close.setOnClickListener(v -> listener.onCloseTapped());
    return close;
  }

  // ---------------------------------------------------------------------------
  // Drag handling: chase finger, snap back inside the bounds on release.
  // ---------------------------------------------------------------------------

  private void installDragAndTapHandling() {
    // Movement up to this many pixels from the down point still counts as a tap.
    final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    container.setOnTouchListener(new View.OnTouchListener() {
      // Per-gesture state, reset on each ACTION_DOWN.
      private float downRawX, downRawY;
      private float startTx, startTy;
      private boolean dragging;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startTx = container.getTranslationX();
            startTy = container.getTranslationY();
            dragging = false;
            // Returning true on DOWN is what makes the later MOVE and UP events arrive here.
            return true;
          case MotionEvent.ACTION_MOVE: {
            // Raw screen coordinates are used because the container moves under the finger, which
            // would shift view-relative coordinates.
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            // Example with a slop of 24 px: dx 10 keeps it a tap; dx 30 starts the drag, and the
            // tile jumps the full 30 px rather than 6.
            if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
              dragging = true;
            }
            if (dragging) {
              container.setTranslationX(startTx + dx);
              container.setTranslationY(startTy + dy);
            }
            return true;
          }
          case MotionEvent.ACTION_UP:
            if (dragging) {
              snapIntoBounds();
            } else {
              // performClick keeps the click path for accessibility; only a non-drag release
              // restores.
              v.performClick();
              listener.onRestoreTapped();
            }
            return true;
          // A cancelled gesture that never dragged does nothing, so it neither restores nor moves.
          case MotionEvent.ACTION_CANCEL:
            if (dragging) {
              snapIntoBounds();
            }
            return true;
        }
        return false;
      }
    });
  }

  /**
   * Limits the translation so the tile's laid-out box plus translation stays a margin inside the
   * decor; the top limit also clears the status-bar inset. Example: decor 1080 px wide, margin 36,
   * tile 366 wide at left 678: minTx = -642, maxTx = 0.
   */
  private void snapIntoBounds() {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    float minTx = -(container.getLeft() - dp(MARGIN_DP));
    float maxTx = decor.getWidth() - container.getWidth() - container.getLeft() - dp(MARGIN_DP);
    float minTy = -(container.getTop() - dp(MARGIN_DP) - decorTopInset(decor));
    float maxTy = decor.getHeight() - container.getHeight() - container.getTop() - dp(MARGIN_DP);
    float tx = clamp(container.getTranslationX(), minTx, maxTx);
    float ty = clamp(container.getTranslationY(), minTy, maxTy);
    animateTranslation(tx, ty);
  }

  private int decorTopInset(@NonNull ViewGroup decor) {
    WindowInsets insets = decor.getRootWindowInsets();
    // Returns 0 while the decor has no insets yet.
    return insets != null ? insets.getSystemWindowInsetTop() : 0;
  }

  private void animateTranslation(float tx, float ty) {
    container.animate().translationX(tx).translationY(ty).setDuration(160).start();
  }

  private static float clamp(float v, float min, float max) {
    // When the range is empty because the tile plus margins exceeds the decor, the minimum wins.
    if (max < min) {
      return min;
    }
    return Math.max(min, Math.min(max, v));
  }

  // ---------------------------------------------------------------------------
  // Attach / detach
  // ---------------------------------------------------------------------------

  /** Attaches the container to the Activity decor view, sized for the float preset. */
  void show() {
    if (attached) {
      return;
    }
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    int width = dp(WIDTH_DP);
    // height = width × denominator / numerator, so the tile takes the ratio's width-to-height
    // shape. The float cast keeps the fraction until rounding.
    int height = Math.round((float) (width * AlivcPlayerManager.PIP_ASPECT_RATIO.getDenominator())
        / AlivcPlayerManager.PIP_ASPECT_RATIO.getNumerator());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height,
        Gravity.END | Gravity.BOTTOM);
    lp.rightMargin = dp(MARGIN_DP);
    int bottomInset = 0;
    WindowInsets insets = decor.getRootWindowInsets();
    if (insets != null) {
      bottomInset = insets.getSystemWindowInsetBottom();
    }
    // The tab-bar gap and margin are converted together, then the system bottom inset, already in
    // pixels, is added. The inset is 0 if the decor has none yet.
    lp.bottomMargin = dp(TAB_BAR_HEIGHT_DP + MARGIN_DP) + bottomInset;
    decor.addView(container, lp);
    attached = true;
    Log.d(TAG, "FloatingVideoWindow shown");
  }

  void dismiss() {
    if (!attached) {
      return;
    }
    attached = false;
    // The parent is read from the container itself, and the null check covers a container already
    // removed elsewhere.
    ViewGroup parent = (ViewGroup) container.getParent();
    if (parent != null) {
      parent.removeView(container);
    }
    Log.d(TAG, "FloatingVideoWindow dismissed");
  }

  boolean isAttached() {
    return attached;
  }

  /**
   * The owner binds the player to this holder. Its surface is usable only between onSurfaceReady
   * and onSurfaceLost.
   */
  @NonNull SurfaceHolder getSurfaceHolder() {
    return surfaceView.getHolder();
  }

  private int dp(int v) {
    // Converts dp to pixels with the display density, rounded to the nearest pixel.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics()));
  }
}
