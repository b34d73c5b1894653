/*
 * Bridges JavaScript to the payment SDK. registerApp creates and registers a single IWXAPI and
 * stores the app id, and pay builds a PayReq from a JavaScript map and sends it through that API.
 * Because of this, pay returns false until registerApp has set the api.
 */
package com.garrarel.support

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class NativeWeChatSupportModule(reactContext: ReactApplicationContext) :
    NativeWeChatSupportSpec(reactContext) {

  private var api: IWXAPI? = null
  private var appid: String? = null

  override fun registerApp(appid: String): Boolean {
    // A second call returns false and keeps the first API and app id.
    if (api != null) {
      return false
    }
    Log.d("NativeWeChatSupportModule", "registerApp: $appid")
    this.appid = appid
    api = WXAPIFactory.createWXAPI(reactApplicationContext.baseContext, appid, true)
    return api?.registerApp(appid) ?: false
  }

  override fun pay(data: ReadableMap): Boolean {
    Log.d("NativeWeChatSupportModule", "pay: $data")
    if (api == null) {
      return false
    }
    val req = PayReq()
    // Only keys present in the map are copied, so absent ones leave that PayReq field unset.
    if (data.hasKey("partnerid")) req.partnerId = data.getString("partnerid")
    if (data.hasKey("prepayid")) req.prepayId = data.getString("prepayid")
    if (data.hasKey("noncestr")) req.nonceStr = data.getString("noncestr")
    if (data.hasKey("timestamp")) req.timeStamp = data.getString("timestamp")
    if (data.hasKey("sign")) req.sign = data.getString("sign")
    if (data.hasKey("package")) req.packageValue = data.getString("package")
    // The app id always comes from registerApp, never from the map.
    req.appId = appid
    return api?.sendReq(req) ?: false
  }

  companion object {
    const val NAME = "NativeWeChatSupport"
  }
}
