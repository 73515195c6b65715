// Stand-in for the AliPlayer SDK (a video renderer, not served here): its listener types and constants.
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;

public interface IPlayer {
  /**
   * Only the states this stub enters; the SDK defines more.
   */
  int prepared = 2;
  int started = 3;
  int paused = 4;
  int stopped = 5;

  enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

  interface OnPreparedListener { void onPrepared(); }

  interface OnErrorListener { void onError(ErrorInfo errorInfo); }

  interface OnStateChangedListener { void onStateChanged(int newState); }

  interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }

  interface OnRenderingStartListener { void onRenderingStart(); }
}
