/*
 * Application entry point: builds the React Native host that exposes the push bridge package, and
 * gives WorkManager its default configuration for the push workers.
 */
package com.privenex.geechat

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.privenex.geechat.push.PushBridgePackage

class MainApplication : Application(), ReactApplication, Configuration.Provider {
  /**
   * Built once with the application and returned by every getReactNativeHost call, so all callers
   * share one host and its modules.
   */
  private val reactHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(PushBridgePackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactHost

  /** WorkManager starts on demand from this configuration; no startup provider is declared. */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()
}
