// Stand-in for the push plugin's JPushModule (jpush-react-native), whose Android code needs the
// JPush Android SDK that no registry here serves. It keeps only what PushSupport calls: the
// activity-lifecycle callbacks that tell the push module whether the app is in the foreground.
package cn.jiguang.plugins.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class JPushModule {

    private static boolean appForeground;

    public static boolean isAppForeground() {
        return appForeground;
    }

    public static void registerActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                appForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                appForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
