/*
 * Starts the app under Robolectric and drives the three native jobs in turn, printing each outcome
 * to standard output instead of asserting it. The canvas view loads an image, the share module
 * saves a PNG and opens a chooser, and the WeChat module registers an app id and builds a payment.
 * Inputs come from example.* system properties, and each one has a default. Arguments stays
 * statically mocked for the whole run, and ReactJsStandIn serves every module and view manager
 * from MainApplication's packages.
 */
package com.dalridor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.dalridor.components.ReactCanvasImage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.garrarel.support.NativeShareSpec;
import com.garrarel.support.NativeWeChatSupportSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import cn.jiguang.plugins.push.JPushModule;

/**
 * Starts the app and drives each job as its JS side would (React Native's runtime cannot load on
 * the JVM). Run: mvn -B -q test -Dtest=Example, with the -Dexample.* properties of the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    /**
     * Builds a Promise mock whose default answer prints the label, the promise method called
     * (resolve or reject) and its arguments, then returns null, so every outcome shows up on
     * stdout.
     */
    private static Promise printing(String call) {
        return mock(Promise.class, invocation -> {
            System.out.println(call + " " + invocation.getMethod().getName() + " " + Arrays.toString(invocation.getArguments()));
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Every static Arguments factory answers with a new JavaOnlyMap, so event and result maps
        // need no React Native native code. The static mock is released when the try block ends.
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class, invocation -> new JavaOnlyMap())) {
            // setup drives the activity through create, start and resume, so the push line that
            // follows should print true.
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            System.out.println("push: app in foreground = " + JPushModule.isAppForeground());
            ReactJsStandIn react = new ReactJsStandIn(activity);

            String image = System.getProperty("example.image");
            // Without example.image, a solid 640 x 480 PNG is written to the temp directory and
            // used in its place.
            if (image == null) {
                Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(30, 120, 200));
                image = new File(System.getProperty("java.io.tmpdir"), "example.png").getPath();
                try (FileOutputStream out = new FileOutputStream(image)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // Each view event prints its name (argument 1) and payload (argument 2). Argument 0 is
            // the view tag.
            doAnswer(invocation -> {
                System.out.println("canvas: event " + invocation.getArgument(1) + " " + invocation.getArgument(2));
                return null;
            }).when(react.emitter).receiveEvent(anyInt(), anyString(), any());
            ViewManager<ReactCanvasImage, ?> manager = react.viewManager("RCTCanvasImageView");
            // Tag 1 with null props, state and callback. The themed context pairs the bridge
            // context with the activity.
            ReactCanvasImage view = manager.createView(1, new ThemedReactContext(react.context, activity), null, null, null);
            // All props go in a single update here. The image is placed at (10, 10) in a 320 x 240
            // rectangle, in dp.
            manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("file", image,
                    "transformX", 10.0, "transformY", 10.0, "transformWidth", 320.0, "transformHeight", 240.0)));
            // Decoding runs off the main thread. The loop polls up to 200 times, 50 ms apart
            // (about 10 seconds at most), and idles the main looper each time so the result posted
            // to it can set view.bitmap.
            for (int i = 0; i < 200 && view.bitmap == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("canvas: bitmap " + (view.bitmap == null ? "none" : view.bitmap.getWidth() + " x " + view.bitmap.getHeight()));

            // The cast is needed because module() returns the plain NativeModule type.
            NativeShareSpec share = (NativeShareSpec) react.module("NativeShare");
            share.requestPermission(printing("share: requestPermission"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The chosen image is re-encoded as PNG whatever its original format, because share is
            // given Base64 of PNG bytes.
            BitmapFactory.decodeFile(image).compress(Bitmap.CompressFormat.PNG, 100, png);
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // Robolectric's resolver hands out the collection URI with /1 for the first insert, as
            // NativeShareModuleTest also asserts. Registering a stream there captures the bytes
            // the module writes.
            resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), saved);
            share.share(System.getProperty("example.title", "Prilatix"), System.getProperty("example.text", "Made on the canvas"),
                    Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), printing("share: share"));
            // Reads the display name from the first insert the module recorded.
            System.out.println("share: saved " + resolver.getInsertStatements().get(0).getContentValues()
                    .getAsString(MediaStore.Images.Media.DISPLAY_NAME) + ", " + saved.size() + " bytes of PNG");
            // Answers the chooser with RESULT_OK, then idles the looper so the share promise
            // prints resolve [true].
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();

            NativeWeChatSupportSpec weChat = (NativeWeChatSupportSpec) react.module("NativeWeChatSupport");
            // registerApp returns a boolean directly instead of using a promise. No WeChat package
            // is installed here, and NativeWeChatSupportModuleTest expects false in that case from
            // both calls.
            System.out.println("wechat: registerApp = " + weChat.registerApp(System.getProperty("example.appid", "wx0123456789abcdef")));
            JavaOnlyMap payInfo = new JavaOnlyMap();
            // example.pay is a comma-separated list of key=value fields. Each field must contain
            // '=', or keyAndValue[1] throws.
            for (String field : System.getProperty("example.pay", "partnerid=1900000109,prepayid=wx2014102720093955,"
                    + "noncestr=5K8264ILTKCH16CQ,timestamp=1412000000,sign=C380BEC2BFD727A4,package=Sign=WXPay").split(",")) {
                // The limit of 2 splits on the first '=' only, so package=Sign=WXPay gives key
                // "package" and value "Sign=WXPay".
                String[] keyAndValue = field.split("=", 2);
                payInfo.putString(keyAndValue[0], keyAndValue[1]);
            }
            System.out.println("wechat: pay = " + weChat.pay(payInfo));
        }
    }
}
