/*
 * Each test builds one instance, with or without an activity, then looks up modules and view
 * managers by name. Both lookups scan the packages in the order getPackages returns them and give
 * the first match or null.
 */
package com.dalridor;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Plays React Native's part, whose JS engine cannot load on the JVM: takes the packages from
 * MainApplication's host and serves their modules and view managers on a bridge context whose JS
 * side is a Mockito CatalystInstance with a mock event emitter.
 */
public class ReactJsStandIn {

    /**
     * Every module and view is built on this bridge context, which the constructor initialises
     * with the mocked instance.
     */
    public final BridgeReactContext context;
    /**
     * The mocked instance returns this emitter for RCTEventEmitter, so view events land here for
     * tests to stub or verify.
     */
    public final RCTEventEmitter emitter = mock(RCTEventEmitter.class);
    /**
     * MainApplication's package list, read once at construction.
     */
    private final List<ReactPackage> packages;

    @SuppressWarnings("unchecked")
    public ReactJsStandIn(Activity activity) throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // getPackages is protected on ReactNativeHost, so it is called by reflection. This runs
        // MainApplication's override and gets freshly built packages.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        packages = (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost());

        // Each queue thread is a bare Mockito mock, so work posted to them does nothing. The
        // context only needs the configuration to hand them out.
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        when(catalystInstance.getReactQueueConfiguration()).thenReturn(queues);
        when(catalystInstance.getJSModule(RCTEventEmitter.class)).thenReturn(emitter);

        context = new BridgeReactContext(application);
        // Gives the context the mocked instance, from which it takes its queues and JS modules.
        context.initializeWithInstance(catalystInstance);
        // A null activity leaves the context without a current activity. The share tests use this
        // to reach their rejections.
        if (activity != null) {
            context.onHostResume(activity);
        }
    }

    public NativeModule module(String name) {
        for (ReactPackage reactPackage : packages) {
            // getModule gives null when a package has no module by that name, and the loop then
            // tries the next package.
            NativeModule module = reactPackage.getModule(name, context);
            if (module != null) {
                return module;
            }
        }
        return null;
    }

    /** Searches the packages that list their view managers; MainReactPackage's core views are left out. */
    public ViewManager viewManager(String name) {
        for (ReactPackage reactPackage : packages) {
            // On-demand packages can create managers lazily by name and are not asked to list
            // them.
            if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
                continue;
            }
            // For ReactCanvasImagePackage each call builds a new manager, so two lookups of the
            // same name return different objects.
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                if (viewManager.getName().equals(name)) {
                    return viewManager;
                }
            }
        }
        return null;
    }
}
