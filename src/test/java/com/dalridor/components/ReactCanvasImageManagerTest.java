/*
 * Tests the canvas image manager against a real view. Setting file decodes it off the main thread,
 * turns it by its EXIF orientation, downsamples large images, stores the bitmap on the view and
 * sends onCanvasImageLoad with the path. A file cleared or replaced mid-decode leaves only the
 * last result, and an unreadable file changes nothing. The transform props place the bitmap in dp.
 * setUp mocks Arguments statically and creates the view with tag 7 through ReactJsStandIn.
 * tearDown must close that mock, or Mockito refuses the next test's mockStatic on the same thread.
 */
package com.dalridor.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dalridor.ReactJsStandIn;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * xhdpi gives a display density of 2, so dp in the transform test double in pixels. Native
 * graphics mode makes Bitmap compress, decode and draw for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ReactCanvasImageManagerTest {

    /**
     * Every event the view sends must carry this tag, as assertLoaded verifies.
     */
    private static final int TAG = 7;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockedStatic<Arguments> arguments;
    private ReactJsStandIn react;
    private ReactCanvasImage view;

    @Before
    public void setUp() throws Exception {
        arguments = mockStatic(Arguments.class, invocation -> new JavaOnlyMap());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        react = new ReactJsStandIn(activity);
        view = (ReactCanvasImage) react.viewManager(ReactCanvasImageManager.REACT_CLASS)
                .createView(TAG, new ThemedReactContext(react.context, activity), null, null, null);
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    /** Sets each prop in its own update, as React Native does, then waits for the manager's decoding and main-thread work. */
    @SuppressWarnings("unchecked")
    private void setProps(Object... keysAndValues) throws Exception {
        // Each lookup yields a new manager with its own executor, so shutting that executor down
        // here leaves later calls unaffected, because they get another manager.
        ViewManager<ReactCanvasImage, ?> manager = react.viewManager(ReactCanvasImageManager.REACT_CLASS);
        // One prop per update, so file=large then file=null reach the manager as two updates while
        // the first decode may still be running.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues[i], keysAndValues[i + 1])));
        }
        // The executor is read by reflection. shutdown lets queued decodes finish, and waiting up
        // to 30 s for termination makes sure they have run. Idling the main looper afterwards runs
        // what they posted to it.
        Field executor = ReactCanvasImageManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(manager)).shutdown();
        assertTrue(((ExecutorService) executor.get(manager)).awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a blank JPEG of the given size and stamps its EXIF orientation tag, which the decode
     * path reads to turn the image.
     */
    private String jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    private void assertLoaded(String file, int width, int height) {
        assertEquals(width, view.bitmap.getWidth());
        assertEquals(height, view.bitmap.getHeight());
        // verify defaults to exactly one call, so a duplicate load event for the same file fails
        // the test.
        verify(react.emitter).receiveEvent(TAG, "onCanvasImageLoad", JavaOnlyMap.of("file", file));
    }

    @Test
    public void fileIsDecodedTurnedSampledAndReportedThenCleared() throws Exception {
        String plain = jpeg("plain.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL);
        setProps("file", plain);
        assertLoaded(plain, 30, 20);

        String turned = jpeg("turned.jpg", 30, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // ORIENTATION_ROTATE_90 swaps the sides, so 30 x 20 loads as 20 x 30.
        setProps("file", turned);
        assertLoaded(turned, 20, 30);

        String large = jpeg("large.jpg", 4000, 3000, ExifInterface.ORIENTATION_NORMAL);
        // 4000 x 3000 is downsampled to half size, 2000 x 1500.
        setProps("file", large);
        assertLoaded(large, 2000, 1500);

        // A null file clears the bitmap.
        setProps("file", null);
        assertNull(view.bitmap);
    }

    @Test
    public void fileClearedOrChangedWhileDecodingShowsOnlyTheLastOne() throws Exception {
        String large = jpeg("large.jpg", 4000, 3000, ExifInterface.ORIENTATION_NORMAL);
        // Large then null as two updates: null wins even though the large file was still decoding.
        setProps("file", large, "file", null);
        assertNull(view.bitmap);

        String plain = jpeg("plain.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL);
        // Large then plain: only plain is shown and only its event is sent, whichever decode
        // finishes first.
        setProps("file", large, "file", plain);
        assertLoaded(plain, 30, 20);
        verify(react.emitter, never()).receiveEvent(TAG, "onCanvasImageLoad", JavaOnlyMap.of("file", large));
    }

    @Test
    public void unreadableFileIsLoggedAndChangesNothing() throws Exception {
        String plain = jpeg("plain.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL);
        setProps("file", plain);
        Bitmap loaded = view.bitmap;
        // Drops the first load event so the never() check below only sees events after the missing
        // file.
        clearInvocations(react.emitter);

        // A path inside the temp folder that was never created.
        setProps("file", new File(folder.getRoot(), "missing.jpg").getPath());
        assertSame(loaded, view.bitmap);
        verify(react.emitter, never()).receiveEvent(anyInt(), anyString(), any());
    }

    @Test
    public void bitmapIsDrawnInTheTransformRectangleInDp() throws Exception {
        // The bitmap is set directly, so drawing is tested without any decoding.
        view.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.bitmap.eraseColor(Color.RED);
        // The 4 x 4 bitmap is stretched over the whole rectangle, so red fills every probed pixel
        // inside it, not just a 4 x 4 corner.
        setProps("transformX", 5.0, "transformY", 10.0, "transformWidth", 20.0, "transformHeight", 15.0);

        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // density 2: from (10, 20) to (50, 50) in pixels
        assertEquals(Color.RED, screen.getPixel(11, 21));
        assertEquals(Color.RED, screen.getPixel(48, 48));
        // Outside probes: x 8 is left of 10, y 18 is above 20, and 52 is past the right and bottom
        // edges at 50. They read 0 because the screen bitmap starts fully transparent. Each probe
        // sits two pixels from an edge, so the checks hold whether or not the edges are inclusive.
        assertEquals(0, screen.getPixel(8, 21));
        assertEquals(0, screen.getPixel(11, 18));
        assertEquals(0, screen.getPixel(52, 48));
        assertEquals(0, screen.getPixel(48, 52));
    }
}
