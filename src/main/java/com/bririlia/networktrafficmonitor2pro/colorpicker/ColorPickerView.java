package com.bririlia.networktrafficmonitor2pro.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a color with alpha. The saturation/value square fills the top left, the hue bar runs down
 * the right side and the alpha bar runs along the bottom under the square. Touching or dragging in
 * an area sets that area's components and reports the new color to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int AREA_NONE = 0;
    private static final int AREA_SV = 1;
    private static final int AREA_HUE = 2;
    private static final int AREA_ALPHA = 3;

    private OnColorChangedListener mListener;

    private int mColor = Color.BLACK;
    private int mAlpha = 0xff;
    private float[] mHsv = new float[]{0f, 0f, 0f};

    private int mTouchArea = AREA_NONE;

    private float mDensity;
    private RectF mSvRect = new RectF();
    private RectF mHueRect = new RectF();
    private RectF mAlphaRect = new RectF();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TransparentPatternDrawable mAlphaPattern = new TransparentPatternDrawable();

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDensity = getResources().getDisplayMetrics().density;
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * mDensity);
        mMarkerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * The color is kept as given, so getColor returns it unchanged until the user touches the
     * picker. With callback true the listener is told about it.
     */
    public void setColor(int color, boolean callback) {
        mColor = color;
        mAlpha = Color.alpha(color);
        Color.colorToHSV(color, mHsv);
        invalidate();

        if (callback && mListener != null) {
            mListener.onColorChanged(mColor);
        }
    }

    /**
     * Splits the current size into the three areas. The bars are 24 dp thick with an 8 dp gap.
     */
    private void computeRects() {
        float bar = 24 * mDensity;
        float gap = 8 * mDensity;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        mSvRect.set(left, top, right - bar - gap, bottom - bar - gap);
        mHueRect.set(right - bar, top, right, mSvRect.bottom);
        mAlphaRect.set(left, bottom - bar, mSvRect.right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The square's side is the width less one bar and gap, and the height less the same, so
        // equal width and height keep it square.
        int width = resolveSize((int) (260 * mDensity), widthMeasureSpec);
        int height = resolveSize(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeRects();

        // Saturation runs white to the pure hue left to right, value runs white to black top to
        // bottom; multiplying the two gives the square.
        int pureHue = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
        Shader valShader = new LinearGradient(0, mSvRect.top, 0, mSvRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(mSvRect.left, 0, mSvRect.right, 0,
                Color.WHITE, pureHue, Shader.TileMode.CLAMP);
        mPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSvRect, mPaint);

        // Hue goes from 0 at the top to 360 at the bottom.
        mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom,
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueRect, mPaint);

        // Alpha goes from transparent at the left to opaque at the right, over a checkerboard.
        mAlphaPattern.setBounds((int) mAlphaRect.left, (int) mAlphaRect.top,
                (int) mAlphaRect.right, (int) mAlphaRect.bottom);
        mAlphaPattern.draw(canvas);
        int opaque = mColor | 0xff000000;
        mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0,
                opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(mAlphaRect, mPaint);
        mPaint.setShader(null);

        // Markers: a ring in the square, a line across each bar.
        float svX = mSvRect.left + mHsv[1] * mSvRect.width();
        float svY = mSvRect.top + (1f - mHsv[2]) * mSvRect.height();
        canvas.drawCircle(svX, svY, 5 * mDensity, mMarkerPaint);
        float hueY = mHueRect.top + mHsv[0] / 360f * mHueRect.height();
        canvas.drawRect(mHueRect.left, hueY - mDensity, mHueRect.right, hueY + mDensity, mMarkerPaint);
        float alphaX = mAlphaRect.left + mAlpha / 255f * mAlphaRect.width();
        canvas.drawRect(alphaX - mDensity, mAlphaRect.top, alphaX + mDensity, mAlphaRect.bottom, mMarkerPaint);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * The area is chosen on ACTION_DOWN; later moves keep changing that area even outside it, with
     * positions clamped to its edges. A touch starting outside all areas is not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        computeRects();
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSvRect.contains(x, y)) {
                    mTouchArea = AREA_SV;
                } else if (mHueRect.contains(x, y)) {
                    mTouchArea = AREA_HUE;
                } else if (mAlphaRect.contains(x, y)) {
                    mTouchArea = AREA_ALPHA;
                } else {
                    mTouchArea = AREA_NONE;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchArea == AREA_NONE) {
                    return false;
                }
                break;
            default:
                mTouchArea = AREA_NONE;
                return true;
        }

        if (mTouchArea == AREA_SV) {
            mHsv[1] = clamp((x - mSvRect.left) / mSvRect.width());
            mHsv[2] = 1f - clamp((y - mSvRect.top) / mSvRect.height());
        } else if (mTouchArea == AREA_HUE) {
            mHsv[0] = clamp((y - mHueRect.top) / mHueRect.height()) * 360f;
        } else {
            mAlpha = (int) (clamp((x - mAlphaRect.left) / mAlphaRect.width()) * 255f + 0.5f);
        }

        mColor = Color.HSVToColor(mAlpha, mHsv);
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(mColor);
        }
        return true;
    }
}
