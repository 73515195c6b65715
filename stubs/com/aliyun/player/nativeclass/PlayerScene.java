// Stand-in for the AliPlayer SDK (a video renderer, not served here).
package com.aliyun.player.nativeclass;

public enum PlayerScene { NONE, LONG, MEDIUM, SHORT, LIVE }
