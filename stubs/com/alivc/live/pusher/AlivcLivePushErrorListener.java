// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here).
package com.alivc.live.pusher;

public interface AlivcLivePushErrorListener {
  void onSystemError(AlivcLivePusher pusher, AlivcLivePushError error);

  void onSDKError(AlivcLivePusher pusher, AlivcLivePushError error);
}
