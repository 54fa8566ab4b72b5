/*
 * Exposes the push bridge to React Native: each call builds a fresh PushBridgeModule bound to the
 * given context.
 */
package com.privenex.geechat.push

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers [PushBridgeModule] with the React host. */
class PushBridgePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PushBridgeModule(reactContext))
}
