package com.evvalia;

import com.facebook.react.bridge.Promise;

/** The promise a test hands a module in JavaScript's place: it keeps how it was settled. */
public final class TestPromise implements Promise {
  public boolean settled;
  public Object value;
  public String errorCode;
  public String errorMessage;

  @Override
  public void resolve(Object value) {
    settled = true;
    this.value = value;
  }

  @Override
  public void reject(String code, String message) {
    settled = true;
    errorCode = code;
    errorMessage = message;
  }

  /**
   * Only the throwable's String.valueOf text is kept, so a null throwable gives the message
   * "null".
   */
  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, String.valueOf(throwable));
  }
}
