// Stand-in for React Native's host (react-android, not served here): the promise the host hands a
// module, calling back with the value, or with a map of code and message.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private final Callback resolve;
  private final Callback reject;

  public PromiseImpl(Callback resolve, Callback reject) {
    this.resolve = resolve;
    this.reject = reject;
  }

  @Override
  public void resolve(Object value) {
    resolve.invoke(value);
  }

  @Override
  public void reject(String code, String message) {
    WritableMap error = Arguments.createMap();
    error.putString("code", code);
    error.putString("message", message);
    reject.invoke(error);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    // Uses toString, class included; React Native passes getMessage().
    reject(code, String.valueOf(throwable));
  }
}
