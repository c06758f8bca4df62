/*
 * Draws a bar, sized as one page's share of the view width, that slides with the pager's scroll.
 * It is registered as the pager's page change listener and redraws on each scroll callback.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.bririlia.networktrafficmonitor2pro.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private Paint mIndicatorPaint;
    private int mNumPages = 0, mPosition = 0, mPositionOffsetPixels = 0;
    
    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.theme_page_indicator_foreground));
    }

    public void setNumPages(int pages) {
        mNumPages = pages;
        return;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {

        mPosition = position;
        mPositionOffsetPixels = positionOffsetPixels;
        postInvalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        
        super.onDraw(canvas);
        
        // Also avoids dividing by zero in the bar width below.
        if(mNumPages <= 0) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        float currentPixels = w * mPosition + mPositionOffsetPixels;
        float totalPixels = w * mNumPages;

        // The left edge is the scrolled share of all pages times the view width. For example, with
        // w = 400, 4 pages, position 1 and an offset of 200 px, 600 / 1600 * 400 = 150, and right
        // = 150 + 100 = 250.
        int left = (int)(currentPixels / totalPixels * w);
        int right = left + (w / mNumPages);

        canvas.drawRect(left, 0, right, h, mIndicatorPaint);

        return;
    }


}
