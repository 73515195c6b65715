// Stand-in for the Alivc live pusher SDK (a camera, encoder and streaming device, not served here).
package com.alivc.live.pusher;

public interface AlivcLivePushNetworkListener {
  void onNetworkPoor(AlivcLivePusher pusher);
  void onNetworkRecovery(AlivcLivePusher pusher);
  void onReconnectStart(AlivcLivePusher pusher);
  void onReconnectFail(AlivcLivePusher pusher);
  void onReconnectSucceed(AlivcLivePusher pusher);
  void onConnectFail(AlivcLivePusher pusher);
  void onConnectionLost(AlivcLivePusher pusher);
  void onSendDataTimeout(AlivcLivePusher pusher);
  void onSendMessage(AlivcLivePusher pusher);
  String onPushURLAuthenticationOverdue(AlivcLivePusher pusher);
  void onPacketsLost(AlivcLivePusher pusher);
}
