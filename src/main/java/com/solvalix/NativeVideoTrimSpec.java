/*
 * Defines the abstract Java contract for a React Native module that JavaScript finds under the
 * name "VideoTrim". Subclasses implement the editor, file-check, media-processing and
 * file-management methods, and each is exposed to JavaScript through @ReactMethod. Methods with a
 * Promise report their result asynchronously through it. The protected final emit helpers let
 * subclasses push named events to JavaScript through the event-emitter callback inherited from the
 * base module.
 */
package com.solvalix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVideoTrimSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this constant, so changing it changes the name JavaScript must use to find the
   * module.
   */
  public static final String NAME = "VideoTrim";

  public NativeVideoTrimSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * showEditor and closeEditor take no Promise, so they hand nothing back to the caller directly;
   * their outcome can reach JavaScript only through the emit helpers below.
   */
  @ReactMethod
  public abstract void showEditor(String filePath, ReadableMap config);

  @ReactMethod
  public abstract void closeEditor();

  @ReactMethod
  public abstract void isValidFile(String filePath, Promise promise);

  @ReactMethod
  public abstract void getFrameAt(String url, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void trim(String url, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void compress(String url, ReadableMap config, Promise promise);

  /**
   * Unlike the single-file methods, merge takes a ReadableArray of URIs that are combined under
   * one config.
   */
  @ReactMethod
  public abstract void merge(ReadableArray uris, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void extractAudio(String url, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void toGif(String url, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void deleteFile(String url, Promise promise);

  @ReactMethod
  public abstract void cleanFiles(Promise promise);

  @ReactMethod
  public abstract void listFiles(Promise promise);

  @ReactMethod
  public abstract void saveToPhoto(String url, Promise promise);

  @ReactMethod
  public abstract void saveToDocuments(String url, Promise promise);

  @ReactMethod
  public abstract void share(String url, Promise promise);

  /**
   * These five helpers send only an event name, with no payload.
   */
  protected final void emitOnStartTrimming() {
      mEventEmitterCallback.invoke("onStartTrimming");
  }

  protected final void emitOnCancelTrimming() {
      mEventEmitterCallback.invoke("onCancelTrimming");
  }

  protected final void emitOnCancel() {
      mEventEmitterCallback.invoke("onCancel");
  }

  protected final void emitOnHide() {
      mEventEmitterCallback.invoke("onHide");
  }

  protected final void emitOnShow() {
      mEventEmitterCallback.invoke("onShow");
  }

  /**
   * From here on, each helper sends its event name together with a ReadableMap payload built by
   * the subclass.
   */
  protected final void emitOnFinishTrimming(ReadableMap event) {
      mEventEmitterCallback.invoke("onFinishTrimming", event);
  }

  protected final void emitOnLog(ReadableMap event) {
      mEventEmitterCallback.invoke("onLog", event);
  }

  protected final void emitOnStatistics(ReadableMap event) {
      mEventEmitterCallback.invoke("onStatistics", event);
  }

  protected final void emitOnError(ReadableMap event) {
      mEventEmitterCallback.invoke("onError", event);
  }

  protected final void emitOnLoad(ReadableMap event) {
      mEventEmitterCallback.invoke("onLoad", event);
  }
}
