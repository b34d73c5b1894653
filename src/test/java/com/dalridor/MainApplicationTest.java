/*
 * Checks that once MainApplication has started, the push module's foreground flag tracks the
 * activity: true after setup resumes it, false after it pauses.
 */
package com.dalridor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.jiguang.plugins.push.JPushModule;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void pushModuleFollowsTheAppIntoAndOutOfTheForeground() {
        // The flag is only wired by MainApplication.onCreate, so the test first checks that this
        // is the application Robolectric created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertTrue(JPushModule.isAppForeground());
        activity.pause();
        assertFalse(JPushModule.isAppForeground());
    }
}
