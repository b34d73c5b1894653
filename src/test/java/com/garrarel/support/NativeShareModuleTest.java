/*
 * Tests the share module that ReactJsStandIn returns by name. share decodes Base64 image data and
 * inserts a pending MediaStore image row. It then writes the PNG to that row, clears the pending
 * flag and starts a chooser around a send intent; the chooser's result resolves the promise with
 * true or false. Bad image data or a missing activity reject. requestPermission resolves true on
 * the default SDK and rejects at Android 9 when there is no activity. The resolver shadow records
 * inserts and updates, and the activity shadow captures started intents and returns their results.
 */
package com.garrarel.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.only;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.dalridor.ReactJsStandIn;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeShareModuleTest {

    private AppCompatActivity activity;
    private NativeShareSpec share;
    /**
     * The recorded insert and update statements on this shadow show what the module wrote to
     * MediaStore.
     */
    private final ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        share = (NativeShareSpec) new ReactJsStandIn(activity).module("NativeShare");
    }

    /**
     * Base64 of a solid blue 3 x 2 PNG, small enough to check pixel by pixel after the round trip.
     */
    private static String png() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Shares, then plays the chosen target returning resultCode; answers the chooser's intent. */
    private Intent shareAndReturn(Promise promise, int resultCode) {
        // The chooser is started for a result, so it is taken from the activity shadow and its
        // code is fed back. Idling then runs whatever the module posted to the main thread before
        // the promise is checked.
        share.share("Card", "Look", png(), promise);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    @Test
    public void shareSavesTheImageAndResolvesWithTheChosenResult() {
        // The first row Robolectric's resolver hands out is the collection URI with /1 appended.
        // The stream registered on it captures the bytes the module writes.
        Uri row = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, saved);
        Promise promise = mock(Promise.class);
        Intent chooser = shareAndReturn(promise, Activity.RESULT_OK);

        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        // The display name is the title, an underscore, an 8-digit group, another underscore and a
        // 6-digit group.
        assertTrue(inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("Card_\\d{8}_\\d{6}"));
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Look", inserted.getAsString(MediaStore.Images.Media.DESCRIPTION));
        // The row is inserted pending (1). The checks below show it switched to 0 after writing,
        // by an update that touches only that column.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals("Pictures/空扇区", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // Decoding the captured bytes shows the full PNG was written, not just the row.
        Bitmap image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(3, image.getWidth());
        assertEquals(Color.BLUE, image.getPixel(2, 1));
        assertEquals(row, resolver.getUpdateStatements().get(0).getUri());
        ContentValues updated = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(1, updated.size());
        assertEquals(0, (int) updated.getAsInteger(MediaStore.Images.Media.IS_PENDING));

        // The send intent is wrapped in a chooser and carries the row URI as its stream. The read
        // grant flag lets the chosen app open that URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(row, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Card", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // only() means resolve(true) was the promise's sole call, so no reject happened as well.
        verify(promise, only()).resolve(true);

        Promise cancelled = mock(Promise.class);
        // A cancelled chooser resolves false instead of rejecting.
        shareAndReturn(cancelled, Activity.RESULT_CANCELED);
        verify(cancelled, only()).resolve(false);
    }

    @Test
    public void badImageOrNoActivityRejects() throws Exception {
        Promise badImage = mock(Promise.class);
        // Three bytes that form no image, so the promise must reject.
        share.share("Card", "Look", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT), badImage);
        verify(badImage, only()).reject(any(Throwable.class));

        // A context built with a null activity has nothing to start the chooser from, so share
        // rejects.
        Promise noActivity = mock(Promise.class);
        ((NativeShareSpec) new ReactJsStandIn(null).module("NativeShare")).share("Card", "Look", png(), noActivity);
        verify(noActivity, only()).reject(any(Throwable.class));
    }

    @Test
    public void requestPermissionIsGrantedFromAndroid10AndRejectsEarlierWithoutAnActivity() throws Exception {
        Promise promise = mock(Promise.class);
        // At the test's default SDK level the promise resolves true straight away, with no
        // activity needed.
        share.requestPermission(promise);
        verify(promise, only()).resolve(true);

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to P (Android 9) by reflection and restored in finally, so later tests
        // see the real level even if the verify fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // At Android 9, with no activity to ask from, the test expects a rejection.
            Promise noActivity = mock(Promise.class);
            ((NativeShareSpec) new ReactJsStandIn(null).module("NativeShare")).requestPermission(noActivity);
            verify(noActivity, only()).reject(any(Throwable.class));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
