/*
 * Declares the JavaScript contract for the sharing module registered as NativeShare. A subclass
 * implements both calls, and each reports its outcome through the given Promise rather than a
 * return value.
 */
package com.garrarel.support;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeShareSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeShare";

    public NativeShareSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        // This must equal the module name the JavaScript side asks for, or the lookup fails.
        return NAME;
    }

    /**
     * image arrives as a plain string; the implementing subclass decides how to interpret it.
     */
    @ReactMethod
    public abstract void share(String title, String text, String image, Promise promise);
    @ReactMethod
    public abstract void requestPermission(Promise promise);
}
