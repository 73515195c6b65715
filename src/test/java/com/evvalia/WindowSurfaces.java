package com.evvalia;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android's window system for SurfaceViews, which Robolectric leaves without a Surface: each
 * SurfaceView's holder gets a Surface of its own, and the test says when it is created or destroyed.
 */
@Implements(SurfaceView.class)
public class WindowSurfaces extends ShadowSurfaceView {
  /**
   * There is one holder per view, made with the shadow, so getHolder, create and destroy all reach
   * the same callbacks and Surface.
   */
  private final Holder holder = new Holder();

  @Override
  @Implementation
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Override
  public FakeSurfaceHolder getFakeSurfaceHolder() {
    return holder;
  }

  /** The window system made the surface of {@code view}, sized as the view is. */
  public static void create(SurfaceView view) {
    // The cast works only while this class is the configured shadow for SurfaceView.
    Holder h = ((WindowSurfaces) Shadow.extract(view)).holder;
    // Each callback gets both calls before the next callback gets any.
    for (SurfaceHolder.Callback c : h.getCallbacks()) {
      c.surfaceCreated(h);
      // The size is the view's current size, which is 0 by 0 until layout has run.
      c.surfaceChanged(h, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }
  }

  /** The window system destroyed the surface of {@code view}. */
  public static void destroy(SurfaceView view) {
    Holder h = ((WindowSurfaces) Shadow.extract(view)).holder;
    for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceDestroyed(h);
  }

  public static Surface surfaceOf(SurfaceView view) {
    return view.getHolder().getSurface();
  }

  private static final class Holder extends FakeSurfaceHolder {
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Override
    public Surface getSurface() {
      return surface;
    }
  }
}
