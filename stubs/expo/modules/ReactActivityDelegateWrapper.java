// Stand-in for Expo's ReactActivityDelegateWrapper: hands every call on to the delegate it wraps.
package expo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  /**
   * Each override here only forwards to the delegate, unlike Expo's wrapper, which also notifies
   * the lifecycle listeners of installed Expo modules.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    delegate.onResume();
  }

  @Override
  public void onDestroy() {
    delegate.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent intent) {
    delegate.onNewIntent(intent);
  }
}
