// Stand-in for React Native's DefaultNewArchitectureEntryPoint: only the flag the activity reads.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
