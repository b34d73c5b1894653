/*
 * Draws one bitmap stretched over a rectangle given in density-independent units. The view manager
 * sets the bitmap, file and transform fields on the main thread and then invalidates the view.
 */
package com.dalridor.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ReactCanvasImage extends View {
    private static final String TAG = "ReactCanvasImage";

    private float density;
    /**
     * X, y, width and height in dp, indexed in the order the manager's prop group lists them.
     */
    public float[] transform = new float[4];
    public Bitmap bitmap;
    /** The file last set, so that a decode of an earlier one is not shown. */
    public String file;
    private Paint antialias = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public ReactCanvasImage(Context context) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // With density 2 and transform {10, 20, 100, 50}, the bitmap fills pixels (20, 40) to
        // (220, 140).
        float left = transform[0] * density;
        float top = transform[1] * density;
        float right = left + transform[2] * density;
        float bottom = top + transform[3] * density;

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new RectF(left, top, right, bottom), antialias);
        }
    }
}
