/*
 * Tests the WeChat module obtained from ReactJsStandIn without an activity. With no WeChat package
 * installed, registerApp and pay both return false and nothing starts. Once a package is
 * installed, the first registerApp succeeds and a second app id is refused. pay then starts the
 * entry class named in that package's metadata, carrying the registered app id and each payInfo
 * field as an extra.
 */
package com.garrarel.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dalridor.ReactJsStandIn;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NativeWeChatSupportModuleTest {

    /**
     * The class name the installed package advertises. The pay intent must target exactly this
     * component.
     */
    private static final String PAY_ENTRY = "com.tencent.mm.plugin.PayEntryActivity";

    private final Application application = RuntimeEnvironment.getApplication();
    private NativeWeChatSupportSpec weChat;
    /**
     * The package field goes out under the _packagevalue extra; every other field keeps its own
     * name after the _wxapi_payreq_ prefix.
     */
    private final JavaOnlyMap payInfo = JavaOnlyMap.of("partnerid", "1900000109", "prepayid", "wx201410272009395522657a690389285100",
            "noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "timestamp", "1412000000", "sign", "C380BEC2BFD727A4B6845133519F3AD6",
            "package", "Sign=WXPay");

    @Before
    public void setUp() throws Exception {
        weChat = (NativeWeChatSupportSpec) new ReactJsStandIn(null).module("NativeWeChatSupport");
    }

    /** A WeChat stand-in: a package signed with the certificate that the SDK checks, naming its pay entry. */
    private void installWeChat() throws Exception {
        // The SDK's expected signature is read by reflection from its own class, so the installed
        // package passes the signature check without the value being copied here.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChatPackage = new PackageInfo();
        weChatPackage.packageName = "com.tencent.mm";
        weChatPackage.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChatPackage.applicationInfo = new ApplicationInfo();
        weChatPackage.applicationInfo.packageName = "com.tencent.mm";
        weChatPackage.applicationInfo.metaData = new Bundle();
        // The metadata entry from which the pay intent's component is taken, as the assertion on
        // its class name shows.
        weChatPackage.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(application.getPackageManager()).installPackage(weChatPackage);
    }

    @Test
    public void withoutWeChatNothingRegistersOrPays() {
        // pay fails both before and after the failed registerApp.
        assertFalse(weChat.pay(payInfo));
        assertFalse(weChat.registerApp("wx0123456789abcdef"));
        assertFalse(weChat.pay(payInfo));
        // Nothing was started on the application.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void registersOnceThenPaysThroughWeChat() throws Exception {
        installWeChat();
        assertTrue(weChat.registerApp("wx0123456789abcdef"));
        // A second registerApp with another id returns false, and pay below still carries the
        // first id.
        assertFalse(weChat.registerApp("wxfedcba9876543210"));
        // Clears activities started during registration, so the next one taken is the pay intent.
        shadowOf(application).clearNextStartedActivities();

        assertTrue(weChat.pay(payInfo));
        Intent pay = shadowOf(application).getNextStartedActivity();
        assertEquals(PAY_ENTRY, pay.getComponent().getClassName());
        assertEquals("wx0123456789abcdef", pay.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("1900000109", pay.getStringExtra("_wxapi_payreq_partnerid"));
        assertEquals("wx201410272009395522657a690389285100", pay.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("5K8264ILTKCH16CQ2502SI8ZNMTM67VS", pay.getStringExtra("_wxapi_payreq_noncestr"));
        assertEquals("1412000000", pay.getStringExtra("_wxapi_payreq_timestamp"));
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", pay.getStringExtra("_wxapi_payreq_sign"));
        assertEquals("Sign=WXPay", pay.getStringExtra("_wxapi_payreq_packagevalue"));
    }
}
