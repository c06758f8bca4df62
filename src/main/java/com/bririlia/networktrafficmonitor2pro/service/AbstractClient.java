/*
 * Base class for traffic display clients. Subclasses take every display setting through the
 * abstract setters, receive byte counts through addTraffic, and expose their views via
 * getContainer and getWindow. The class itself supplies two shared helpers: loading a demo
 * drawable with its bounds set, and drawing an arrow bitmap. createArrowDrawable gets its
 * Resources from getWindow(), so the window view must already exist before it is called.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public abstract class AbstractClient {

    /**
     * These constants are the int values passed to setMonitorFilter.
     */
    public static final int MONITOR_FILTER_MODE_NONE = 0;
    public static final int MONITOR_FILTER_MODE_UPLOAD = 1;
    public static final int MONITOR_FILTER_MODE_DOWNLOAD = 2;

    /**
     * Neither constructor does anything, and the inflater is ignored here; subclasses keep
     * whatever they need.
     */
    public AbstractClient(LayoutInflater inflater) {
    }

    public AbstractClient() {
    }

    public abstract void setMonitorFilter(int monitorFilter);
    public abstract void setRxColor(int color);
    public abstract void setTxColor(int color);
    public abstract void setNumTrafficBars(int numTrafficBars) throws UnsupportedOperationException;
    public abstract void setBackgroundColor(int color);
    public abstract void setForegroundColor(int color);
    public abstract void setRxLabel(String rxLabel);
    public abstract void setTxLabel(String txLabel);
    public abstract void setTxRxLabelPositionMode(int mode);
    public abstract void setRxLabelVisibility(boolean visibility);
    public abstract void setTxLabelVisibility(boolean visibility);
    public abstract void setTextSize(int textSize);
    public abstract void setFontFamily(String fontFamily);
    public abstract void setTrafficBarsVisibility(boolean visibility);

    public abstract void addTraffic(long txBytes, long rxBytes);

    public abstract void onNetworkAccessorChanged(ArrayList<String> networkAccessor);

    public abstract View getContainer();
    public abstract View getWindow();
    public abstract String getName(Context ctx);
    public abstract void onPositionModeChanged(int mode);
    public abstract void setRadioTech(String radioTech);
    public abstract void setRadioTechVisibility(boolean visibility);

    public abstract int getDemoDrawableId();
    /**
     * NewApi is suppressed because Context.getDrawable(int) is API 21. The version check below
     * guards the call.
     */
    @SuppressLint("NewApi")
    public Drawable getDemoDrawable(final Context ctx) {
        final Drawable d;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = ctx.getDrawable(getDemoDrawableId());
        } else {
            //noinspection deprecation
            d = ctx.getResources().getDrawable(getDemoDrawableId());
        }

        // Bounds are set to the drawable's intrinsic size, so callers can draw it right away
        // without sizing it themselves.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Wrapping the bitmap with the window's Resources lets the drawable scale it for the display
     * density.
     */
    protected Drawable createArrowDrawable(int w, int h, int color, int rot) {
        Bitmap b = createArrowBitmap(w, h, color, rot);

        return new BitmapDrawable(getWindow().getContext().getResources(), b);
    }

    protected Bitmap createArrowBitmap(final int width, final int height, final int color,final int rot) {
        final int w, h, col;

        // fall back to a default red arrow for invalid sizes
        if (width <= 0 || height <= 0) {
            w = h = 50;
            col = Color.RED;
        } else {
            w = width;
            h = height;
            col = color;
        }

        // The path traces an upward arrow using integer division. For w=40 and h=60 it runs tip
        // (20,0), left wing (0,30), shaft from x=10 to x=30 down to y=60, then right wing (40,30).
        // The path is never closed explicitly; the default fill style closes it when drawn.
        Path p = new Path();
        p.moveTo(w / 2, 0);
        p.lineTo(0, h / 2);
        p.lineTo(w / 2 - w / 4, h / 2);
        p.lineTo(w / 2 - w / 4, h);

        p.lineTo(w / 2 + w / 4, h);
        p.lineTo(w / 2 + w / 4, h/2);
        p.lineTo(w, h/2);

        // ARGB_8888 starts fully transparent, so only the arrow shape is visible.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // The canvas turns rot degrees clockwise about the center before drawing. The bitmap keeps
        // its w by h size.
        if (rot!=0)
            c.rotate(rot, w/2, h/2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(col);
        c.drawPath(p, paint);

        return result;
    }
}
