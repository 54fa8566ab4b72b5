// Stand-in for React Native's ReactApplication (its core is native and cannot run on the JVM).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
