// Stand-in for the AliPlayer SDK (a video renderer, not served here).
package com.aliyun.player.source;

public class UrlSource {
  private String uri;

  public void setUri(String uri) { this.uri = uri; }
  public String getUri() { return uri; }
}
