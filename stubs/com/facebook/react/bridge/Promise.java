// Stand-in for React Native's Promise: what the JavaScript side hands a @ReactMethod to settle.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
