// Stand-in for React Native's WritableArray, a plain ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
  public void pushString(String value) {
    add(value);
  }
}
