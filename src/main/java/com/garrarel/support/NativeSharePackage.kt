/*
 * Supplies the share module to React Native: getModule builds a new NativeShareModule only for its
 * NAME and returns null for any other name, and the info provider reports it as a TurboModule.
 */
package com.garrarel.support

import android.util.Log
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeSharePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == NativeShareModule.NAME) {
      NativeShareModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    // Logs the module name each time the provider is asked for its map.
    Log.d("NativeSharePackage", NativeShareModule.NAME)
    mapOf(
      NativeShareModule.NAME to ReactModuleInfo(
        NativeShareModule.NAME, // name
        NativeShareModule.NAME, // className
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // isCxxModule
        true // isTurboModule
      )
    )
  }
}
