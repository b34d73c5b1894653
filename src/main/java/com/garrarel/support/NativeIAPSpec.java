/*
 * Declares the JavaScript-facing contract for the in-app purchase module registered as NativeIAP.
 * A concrete subclass supplies the store logic. Receipt and transaction reads return
 * synchronously, and product lookup answers through a Promise. Transaction changes are pushed back
 * to JavaScript as events.
 */
package com.garrarel.support;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeIAPSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeIAP";

    public NativeIAPSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        // React Native finds the module by this name, so it has to match the name requested from
        // JavaScript.
        return NAME;
    }

    /**
     * Blocking synchronous methods hold the calling JavaScript thread until they return, so
     * implementations should return quickly.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getReceipt();
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableArray getTransactions();
    @ReactMethod
    public abstract void finishTransaction(ReadableArray transactions);
    /**
     * The promise has to be resolved or rejected by the implementation, or the JavaScript caller
     * waits forever.
     */
    @ReactMethod
    public abstract void getProducts(ReadableArray productIds, Promise promise);
    @ReactMethod
    public abstract void purchase(String productId);
    @ReactMethod
    public abstract void restorePurchases();

    /**
     * This is final, so every subclass emits under the same event name through the inherited
     * emitter callback.
     */
    protected final void emitOnTransactionsUpdate(ReadableArray details) {
        mEventEmitterCallback.invoke("onTransactionsUpdate", details);
    }
}
