package com.privenex.geechat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the splash screen is registered before the base class sets up
    // the activity and the React root.
    SplashScreenManager.registerOnActivity(this)
    // Capture a cold-start share intent before the base class routes it, so
    // it is visible to linking / getInitialURL once the JS root mounts.
    setIntent(ShareIntent.asDeepLink(intent))
    // Passing null rather than savedInstanceState means no saved view or fragment state is ever
    // restored; the React tree is always rebuilt from scratch.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    // Normalise a warm-start share intent into a geechat://share deep link so
    // the linking system and the linking module see a URL, not a bare ACTION_SEND.
    val deepLink = ShareIntent.asDeepLink(intent) ?: intent
    // Replaced first so any later getIntent() reads the deep link, not the original share intent.
    setIntent(deepLink)
    super.onNewIntent(deepLink)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this, true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
      // On Android 11 (R) and below, back sends the task to the background instead of finishing
      // the root activity.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when this activity is not the task root.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than moveTaskToBack in fact.
      super.invokeDefaultOnBackPressed()
  }
}
