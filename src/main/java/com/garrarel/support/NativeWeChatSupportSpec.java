/*
 * Declares the JavaScript contract for the module registered as NativeWeChatSupport. Both calls
 * run synchronously and hand a boolean straight back to JavaScript instead of using a Promise or
 * an event.
 */
package com.garrarel.support;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeWeChatSupportSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeWeChatSupport";

    public NativeWeChatSupportSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * This call blocks the JavaScript thread until it returns, so implementations should avoid
     * long waits here.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean registerApp(String appID);
    /**
     * The implementing subclass decides which keys of payInfo it reads.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean pay(ReadableMap payInfo);
}
