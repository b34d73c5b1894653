/*
 * Supplies the payment support module to React Native. getModule builds a new
 * NativeWeChatSupportModule only for its NAME and returns null otherwise, and the info provider
 * declares it a TurboModule that is neither eagerly initialized nor allowed to override an
 * existing module.
 */
package com.garrarel.support

import android.util.Log
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeWeChatSupportPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == NativeWeChatSupportModule.NAME) {
      NativeWeChatSupportModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    // Logs the module name each time the provider's map is requested.
    Log.d("NativeWeChatSupportPackage", NativeWeChatSupportModule.NAME)
    mapOf(
      NativeWeChatSupportModule.NAME to ReactModuleInfo(
        NativeWeChatSupportModule.NAME, // name
        NativeWeChatSupportModule.NAME, // className
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // isCxxModule
        true // isTurboModule
      )
    )
  }
}
