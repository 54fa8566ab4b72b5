// Stand-in for React Native's ReactNativeHost: in place of the native instance manager it builds the
// ReactApplicationContext once and creates the native modules of the application's packages in it.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          reactContext.addNativeModule(module);
        }
      }
    }
    return reactContext;
  }
}
