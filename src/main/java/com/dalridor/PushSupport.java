package com.dalridor;

import android.app.Application;

import cn.jiguang.plugins.push.JPushModule;

// register jpush at runtime
public class PushSupport {
    // register activityLifecycle callbacks
    static void onCreateHook(Application application) {
        // Registers the push module's activity lifecycle callbacks on the application.
        JPushModule.registerActivityLifecycle(application);
    }
}
