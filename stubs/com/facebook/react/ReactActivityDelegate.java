// Stand-in for React Native's ReactActivityDelegate: no React root is rendered; it starts the host's
// context, tracks the current activity and hands activity results and new intents to the context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactApplicationContext getReactContext() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactContext();
  }

  public void onResume() {
    getReactContext().setCurrentActivity(activity);
  }

  public void onDestroy() {
    getReactContext().setCurrentActivity(null);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactContext().onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    getReactContext().onNewIntent(intent);
  }
}
