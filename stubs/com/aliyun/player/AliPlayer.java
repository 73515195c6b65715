// Stand-in for the AliPlayer SDK (a video renderer, not served here). It keeps its source, surface,
// scale mode and config, and fires its listeners on the main looper as a player does: prepared, the
// state changes (2 prepared, 3 started, 4 paused, 5 stopped), rendering start on the first start after
// a prepare, and an error for a source it cannot open (a scheme it does not play, a missing file).
// It decodes nothing: the host says what size a stream's video is (setStreamVideoSize), and a prepared
// player on that stream reports it, as a real one does once the stream is decoded.
package com.aliyun.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.source.UrlSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AliPlayer implements IPlayer {
  private static final List<String> SCHEMES = Arrays.asList("rtmp", "rtmps", "artc", "http", "https", "file");
  private static final Map<String, int[]> STREAM_SIZES = new ConcurrentHashMap<>();

  private final Handler main = new Handler(Looper.getMainLooper());
  private OnPreparedListener onPrepared;
  private OnErrorListener onError;
  private OnStateChangedListener onStateChanged;
  private OnVideoSizeChangedListener onVideoSizeChanged;
  private OnRenderingStartListener onRenderingStart;

  private PlayerConfig config = new PlayerConfig();
  private PlayerScene scene;
  private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
  private boolean hardwareDecoder;
  private boolean autoPlay;
  private boolean loop;
  private UrlSource source;
  private Surface surface;
  private int state = 0;
  private boolean renderedSincePrepare;
  private boolean released;
  private int videoWidth;
  private int videoHeight;

  /** The host's part: the natural size of the video that the stream at {@code uri} carries. */
  public static void setStreamVideoSize(String uri, int width, int height) {
    STREAM_SIZES.put(uri, new int[] {width, height});
  }

  /**
   * Kept but never read, since nothing is decoded here; the SDK picks its decoder by this flag.
   */
  public void enableHardwareDecoder(boolean enable) { hardwareDecoder = enable; }
  public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
  public void setLoop(boolean loop) { this.loop = loop; }
  public void setScaleMode(ScaleMode mode) { scaleMode = mode; }
  public ScaleMode getScaleMode() { return scaleMode; }
  public PlayerConfig getConfig() { return config; }
  public void setConfig(PlayerConfig config) { this.config = config; }
  public void setPlayerScene(PlayerScene scene) { this.scene = scene; }
  public void setDataSource(UrlSource source) { this.source = source; }
  public UrlSource getDataSource() { return source; }
  public void setSurface(Surface surface) { this.surface = surface; }
  public Surface getSurface() { return surface; }
  /**
   * Empty here because nothing is drawn; the SDK redraws into the surface at its new size.
   */
  public void surfaceChanged() {}
  public int getVideoWidth() { return videoWidth; }
  public int getVideoHeight() { return videoHeight; }
  public int getState() { return state; }
  public boolean isReleased() { return released; }

  public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
  public void setOnErrorListener(OnErrorListener l) { onError = l; }
  public void setOnStateChangedListener(OnStateChangedListener l) { onStateChanged = l; }
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChanged = l; }
  public void setOnRenderingStartListener(OnRenderingStartListener l) { onRenderingStart = l; }

  public void prepare() {
    if (released || source == null) return;
    final String uri = source.getUri();
    main.post(() -> {
      if (released) return;
      ErrorCode error = openError(uri);
      if (error != null) {
        if (onError != null) onError.onError(new ErrorInfo(error, error.name() + ": " + uri));
        return;
      }
      renderedSincePrepare = false;
      setState(prepared);
      if (onPrepared != null) onPrepared.onPrepared();
      int[] size = STREAM_SIZES.get(uri);
      if (size != null) {
        videoWidth = size[0];
        videoHeight = size[1];
        if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(videoWidth, videoHeight);
      }
      if (autoPlay) start();
    });
  }

  public void start() {
    if (released || (state != prepared && state != paused && state != started)) return;
    main.post(() -> {
      if (released || state == started || (state != prepared && state != paused)) return;
      setState(started);
      if (!renderedSincePrepare) {
        renderedSincePrepare = true;
        if (onRenderingStart != null) onRenderingStart.onRenderingStart();
      }
    });
  }

  public void pause() {
    if (released) return;
    main.post(() -> {
      if (!released && state == started) setState(paused);
    });
  }

  public void stop() {
    if (released || state == 0 || state == stopped) return;
    setState(stopped);
  }

  public void releaseAsync() {
    released = true;
    surface = null;
    main.post(() -> state = 0);
  }

  private void setState(int newState) {
    state = newState;
    if (onStateChanged != null) onStateChanged.onStateChanged(newState);
  }

  private static ErrorCode openError(String uri) {
    Uri parsed = Uri.parse(uri);
    String scheme = parsed.getScheme();
    if (scheme == null) return new File(uri).isFile() ? null : ErrorCode.ERROR_SOURCE_NOT_FOUND;
    if (!SCHEMES.contains(scheme.toLowerCase())) return ErrorCode.ERROR_SOURCE_UNSUPPORTED;
    if (scheme.equalsIgnoreCase("file") && !new File(parsed.getPath()).isFile()) {
      return ErrorCode.ERROR_SOURCE_NOT_FOUND;
    }
    return null;
  }
}
