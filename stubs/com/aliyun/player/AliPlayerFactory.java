// Stand-in for the AliPlayer SDK (a video renderer, not served here).
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
  /**
   * The context is ignored here; the SDK builds its player with it.
   */
  public static AliPlayer createAliPlayer(Context context) {
    return new AliPlayer();
  }
}
