package com.bririlia.networktrafficmonitor2pro.colorpicker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard filling the bounds, drawn behind colors that are not opaque so
 * their transparency shows.
 */
public class TransparentPatternDrawable extends Drawable {

    private Paint mWhitePaint = new Paint();
    private Paint mGreyPaint = new Paint();
    private int mSquareSize;

    public TransparentPatternDrawable() {
        mWhitePaint.setColor(0xffffffff);
        mGreyPaint.setColor(0xffcbcbcb);
        // Squares are 5 dp on a side, e.g. 10 px at density 2.0.
        mSquareSize = Math.max(1, (int) (5 * Resources.getSystem().getDisplayMetrics().density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        canvas.save();
        // Squares at the right and bottom edges may be cut off by the bounds.
        canvas.clipRect(bounds);
        canvas.drawRect(bounds, mWhitePaint);
        for (int y = bounds.top, row = 0; y < bounds.bottom; y += mSquareSize, row++) {
            // Rows start alternately with a white and a grey square.
            for (int x = bounds.left + (row % 2) * mSquareSize; x < bounds.right; x += 2 * mSquareSize) {
                canvas.drawRect(x, y, x + mSquareSize, y + mSquareSize, mGreyPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mWhitePaint.setAlpha(alpha);
        mGreyPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mWhitePaint.setColorFilter(cf);
        mGreyPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return mWhitePaint.getAlpha() == 0xff ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
