/*
 * Exposes the canvas image view to React and decodes the file named by the file prop on a pooled
 * worker thread. The finished bitmap is handed back to the main thread. Decoding has two passes: a
 * bounds-only pass picks a power-of-two sample size, then a full decode is rotated or mirrored by
 * the file's EXIF orientation. Once the bitmap is installed, the view redraws and an
 * onCanvasImageLoad event carrying the path goes to JavaScript. The four transform props write
 * into the view's transform array.
 */
package com.dalridor.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.annotations.ReactPropGroup;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ReactCanvasImageManager extends SimpleViewManager<ReactCanvasImage> {

    public static final String TAG = "ReactCanvasImageManager";
    public static final String REACT_CLASS = "RCTCanvasImageView";

    /**
     * Each change to the file prop starts its own task here, so several decodes for one view can
     * run at once. The file check on the main thread decides which result is kept.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactCanvasImage createViewInstance(ThemedReactContext reactContext) {
        return new ReactCanvasImage(reactContext);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>of("onCanvasImageLoad", MapBuilder.of("registrationName", "onCanvasImageLoad"));
    }

    @ReactProp(name = "file")
    public void setFile(final ReactCanvasImage view, final String file) {
        // Recorded before decoding starts, so the posted result can be compared against the latest
        // value.
        view.file = file;
        if (file != null) {
            executor.execute(() -> {
                try (final FileInputStream fileInputStream = new PrivacyFileInputStream(file)) {
                    int width;
                    int height;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
                    width = options.outWidth;
                    height = options.outHeight;

                    // A limit on pixel count, not bytes, because calculateInSampleSize compares
                    // width times height against it.
                    int maxSize = 10 * 1024 * 1024;

                    options.inSampleSize = calculateInSampleSize(options, maxSize);
                    options.inJustDecodeBounds = false;

                    // Decodes at the reduced sample size, then applies the EXIF orientation. When
                    // the tag is absent it defaults to undefined, which leaves the image
                    // unrotated.
                    final Bitmap bitmap = rotateImageExif(BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options),
                        new ExifInterface(fileInputStream).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                        )
                    );

                    Log.d(TAG, "bitmap size: " + bitmap.getByteCount() + " (" + width + " x " + height + ")");

                    bitmap.prepareToDraw();
                    handler.post(() -> {
                        // A decode that ends after the file has changed or been cleared is dropped.
                        if (!file.equals(view.file)) {
                            bitmap.recycle();
                            return;
                        }
                        // The old bitmap is recycled and replaced in the same main-thread step, so
                        // onDraw does not draw it after it is freed.
                        if (view.bitmap != null) {
                            view.bitmap.recycle();
                        }
                        view.bitmap = bitmap;
                        view.invalidate();

                        dispatchLoadEvent(view, file);
                    });
                } catch (Exception e) {
                    // Any failure while opening, decoding or reading EXIF is only logged. The view
                    // keeps its previous bitmap and no load event is sent.
                    Log.e(TAG, "decodeFile: ", e);
                }
            });
        } else {
            // A null file clears the view at once. A decode still running for an earlier file is
            // dropped when it posts, because the file check fails.
            if (view.bitmap != null) {
                view.bitmap.recycle();
            }
            view.bitmap = null;
            view.invalidate();
        }
    }

    /**
     * Returns the source unchanged for normal or unknown orientations. Otherwise it builds a
     * transformed copy and recycles the source, so callers must use only the returned bitmap.
     */
    private static Bitmap rotateImageExif(final Bitmap sourceImg, final int orientation) {
        if (!isExifOrientationRequired(orientation)) {
            return sourceImg;
        }

        final Matrix matrix = new Matrix();
        initializeMatrixForRotation(orientation, matrix);

        final Bitmap rotatedBitmap = Bitmap.createBitmap(sourceImg, 0, 0, sourceImg.getWidth(), sourceImg.getHeight(), matrix, true);
        sourceImg.recycle();
        return rotatedBitmap;
    }

    /**
     * Mirrored orientations pair a rotation with a horizontal flip applied after it by postScale.
     * For example, transverse is a -90 degree rotation followed by a mirror.
     */
    private static void initializeMatrixForRotation(final int orientation, final Matrix matrix) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;

        }
    }

    /**
     * Lists the same seven orientations the matrix switch handles, so true always leads to a
     * non-identity matrix.
     */
    private static boolean isExifOrientationRequired(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return true;

            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return false;
        }
    }

    /**
     * Halves both dimensions and doubles the sample size while their product exceeds maxSize. For
     * 4000 x 3000, 12,000,000 exceeds 10,485,760, so one halving to 2000 x 1500 gives 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        while (height * width > maxSize) {
            height >>= 1;
            width >>= 1;
            inSampleSize <<= 1;
        }

        return inSampleSize;
    }

    /**
     * The event is keyed by the view id, so JavaScript routes it to that component's
     * onCanvasImageLoad handler.
     */
    private void dispatchLoadEvent(ReactCanvasImage view, String file) {
        ThemedReactContext reactContext = (ThemedReactContext) view.getContext();
        CanvasImageLoadEvent event = new CanvasImageLoadEvent(view.getId(), file);
        event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
    }

    /**
     * The index follows the names order: 0 x, 1 y, 2 width, 3 height.
     */
    @ReactPropGroup(names = {"transformX", "transformY", "transformWidth", "transformHeight"})
    public void setTransform(ReactCanvasImage view, int index, float value) {
        view.transform[index] = value;
        view.invalidate();
    }

    /**
     * Its name matches the direct event registered in getExportedCustomDirectEventTypeConstants,
     * and its payload is a map with one file key.
     */
    public static class CanvasImageLoadEvent extends Event<CanvasImageLoadEvent> {
        static final String EVENT_NAME = "onCanvasImageLoad";
        String file;

        public CanvasImageLoadEvent(int viewId, String file) {
            super(viewId);
            this.file = file;
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        protected WritableMap getEventData() {
            WritableMap event = Arguments.createMap();
            event.putString("file", file);
            return event;
        }
    }
}
