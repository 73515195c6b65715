/*
 * Registers the native player view with React Native as "AliPlayer". It maps the "source" and
 * "paused" props onto AlivcPlayerView and sends the "setPictureInPictureEnable" command to
 * AlivcPlayerManager's float session. It also releases each view's player when React drops the
 * view.
 */
package com.evvalia.LivePlayerBridge;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class AlivcPlayerViewManager extends SimpleViewManager<AlivcPlayerView> {
  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Each top-prefixed key must match an event name the view passes to receiveEvent;
    // registrationName is the JS prop that receives it.
    return MapBuilder.<String, Object>builder()
        .put("topAliPlayerEvent", MapBuilder.of("registrationName", "onAliPlayerEvent"))
        .put("topAliPlayerError", MapBuilder.of("registrationName", "onAliPlayerError"))
        .put("topAliPlayerPiPStatusChange", MapBuilder.of("registrationName", "onAliPlayerPiPStatusChange"))
        .build();
  }

  @NonNull
  @Override
  public String getName() {
    return "AliPlayer";
  }

  @NonNull
  @Override
  protected AlivcPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new AlivcPlayerView(reactContext);
  }

  @ReactProp(name = "source")
  public void setSource(AlivcPlayerView view, @Nullable String source) {
    // Null or empty values are skipped, so clearing the prop leaves the current stream in place.
    if (source == null || source.isEmpty()) {
      return;
    }
    view.setPendingSource(source);
  }

  @ReactProp(name = "paused")
  public void setPaused(AlivcPlayerView view, boolean paused) {
    view.setIsPaused(paused);
  }

  @Override
  public void receiveCommand(
      @NonNull AlivcPlayerView root,
      String commandId,
      @Nullable ReadableArray args) {
    // Any other command id is ignored.
    if (!"setPictureInPictureEnable".equals(commandId)) {
      return;
    }
    // A missing, empty or false first argument stops the float session instead of starting one.
    if (args != null && args.size() > 0 && args.getBoolean(0)) {
      AlivcPlayerManager.getInstance().startFloat(root);
    } else {
      // JS disable: stop the float session.
      AlivcPlayerManager.getInstance().stopFloat(AlivcPlayerManager.FloatStopReason.JS_STOP);
    }
  }

  @Override
  public void onDropViewInstance(@NonNull AlivcPlayerView view) {
    Log.d("AliPlayer_Debug", "onDropViewInstance view=" + view.hashCode());
    // Release runs before the superclass cleanup, so a floating view can hand its player to the
    // float session.
    view.release();
    super.onDropViewInstance(view);
  }
}
