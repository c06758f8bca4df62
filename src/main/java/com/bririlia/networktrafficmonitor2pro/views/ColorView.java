/*
 * Draws a color swatch: the color fills the view inside a border drawn in a darker shade of that
 * color, over a checkered transparency pattern when the color is not fully opaque. setColor stores
 * the color, picks the border shade and schedules a redraw. onDraw paints the pattern, then the
 * fill, then four border strips.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bririlia.networktrafficmonitor2pro.colorpicker.TransparentPatternDrawable;

public class ColorView extends AppCompatTextView {
    
    private Paint mColorPaint;
    private Paint mBorderPaint;
    private int mBorderSize;
    private Drawable mTransparentPatternDrawable;
    private int mColor;
    
    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mColorPaint = new Paint();
        mBorderPaint = new Paint();
        // Converts 2 dp to pixels, for example 6 px at a density of 3.
        mBorderSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        
        super.setEnabled(enabled);
        
        if(enabled) {
            setAlpha(1.0f);
        }else {
            // Dimmed to 40% opacity when disabled.
            setAlpha(0.4f);
        }
    
    }
    
    public void setColor(int color) {
        
        mColor = color;
        mColorPaint.setColor(color);
        // Stores the color as an Integer tag for code that reads it back from the view.
        setTag(Integer.valueOf(color));
        
        if(Color.alpha(color) != 0) {
            // Each channel is cut to two thirds with integer division first; for example, red 200
            // gives 200 / 3 = 66, times 2 = 132. A color with zero alpha gets a black border
            // instead.
            int r = Color.red(color) / 3 * 2;
            int g = Color.green(color) / 3 * 2;
            int b = Color.blue(color) / 3 * 2;
            mBorderPaint.setColor(Color.rgb(r, g, b));
        }else {
            mBorderPaint.setColor(Color.BLACK);
        }
        
        postInvalidate();

        return;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        
        int width = getWidth();
        int height = getHeight();
        
        // The pattern shows through for any alpha below 0xff. Its bounds follow the view's size on
        // every draw that needs it.
        if(Color.alpha(mColor) < 0xff) {
            if(mTransparentPatternDrawable == null) {
                mTransparentPatternDrawable = new TransparentPatternDrawable();
            }
            mTransparentPatternDrawable.setBounds(mBorderSize, 
                    mBorderSize, getWidth() - mBorderSize, getHeight() - mBorderSize);
            mTransparentPatternDrawable.draw(canvas);
        }
        
        canvas.drawRect(mBorderSize, mBorderSize, width - mBorderSize, height - mBorderSize, mColorPaint);
        
        // draw border
        canvas.drawRect(0, 0, width, mBorderSize, mBorderPaint);
        canvas.drawRect(0, height - mBorderSize, width, height, mBorderPaint);
        // The side strips run between the top and bottom strips, so each corner is painted once.
        canvas.drawRect(0.0f, mBorderSize, mBorderSize, height - mBorderSize, mBorderPaint);
        canvas.drawRect(width - mBorderSize, mBorderSize, width, height - mBorderSize, mBorderPaint);

        return;
    }
}
