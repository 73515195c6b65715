// Stand-in for the AliPlayer SDK (a video renderer, not served here): the errors this stand-in raises.
package com.aliyun.player.bean;

public enum ErrorCode {
  ERROR_SOURCE_UNSUPPORTED(1),
  ERROR_SOURCE_NOT_FOUND(2);

  private final int value;

  ErrorCode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
