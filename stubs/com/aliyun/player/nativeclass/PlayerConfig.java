// Stand-in for the AliPlayer SDK (a video renderer, not served here): buffering settings, in ms.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
  public int mNetworkTimeout = 15000;
  public int mMaxDelayTime = 5000;
  public int mStartBufferDuration = 500;
  public int mMaxBufferDuration = 50000;
}
