// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here).
package com.alivc.live.pusher;

public interface AlivcLivePushInfoListener {
  void onPreviewStarted(AlivcLivePusher pusher);
  void onPreviewStopped(AlivcLivePusher pusher);
  void onFirstFramePreviewed(AlivcLivePusher pusher);
  void onPushStarted(AlivcLivePusher pusher);
  void onFirstFramePushed(AlivcLivePusher pusher);
  void onPushPaused(AlivcLivePusher pusher);
  void onPushResumed(AlivcLivePusher pusher);
  void onPushStopped(AlivcLivePusher pusher);
  void onPushRestarted(AlivcLivePusher pusher);
  void onAdjustBitrate(AlivcLivePusher pusher, int currentBitrate, int targetBitrate);
  void onAdjustFps(AlivcLivePusher pusher, int currentFps, int targetFps);
  void onDropFrame(AlivcLivePusher pusher, int countBefore, int countAfter);
  void onPushStatistics(AlivcLivePusher pusher, AlivcLivePushStatsInfo info);
}
