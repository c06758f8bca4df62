/*
 * A two-button stepper control keeps an index between a start and an end, and draws a decrement
 * half on the left and an increment half on the right, with white minus and plus signs. On touch
 * down it records which button is pressed. On touch up it moves the index by one within the range,
 * vibrates and notifies the listener. The button rectangles are created and resized in onDraw, so
 * a touch before the first draw presses nothing. getValue turns the current index into a display
 * value through the supplied mapper.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bririlia.networktrafficmonitor2pro.controllers.VibrationController;

public class StepperView extends View implements View.OnTouchListener {

    /**
     * Inclusive bounds for mIndex; setStepper does not check that the index lies between them.
     */
    private int mStart;
    private int mEnd;
    private int mIndex;
    private Paint mButtonBgPaint = new Paint();
    private Paint mButtonSignPaint = new Paint();
    /**
     * Null until the first onDraw, which creates the rectangles and updates them; onTouch checks
     * for null.
     */
    private Rect mIncRect;
    private Rect mDecRect;
    /**
     * A 5dp gap in pixels, used between the buttons and to inset the signs from the top and
     * bottom.
     */
    private int mPadding;
    private int mSignWidth;
    private int mRestColor = Color.rgb(0, 204, 204);
    private int mDisabledColor = Color.rgb(204, 204, 204);
    private int mPressedColor = Color.rgb(102, 102, 102);
    /**
     * Set on ACTION_DOWN and cleared on any other action; onDraw uses them to pick the pressed
     * color.
     */
    private boolean mIncButtonPressed;
    private boolean mDecButtonPressed;
    private ValueMapper mMapper;
    private OnValueChangedListener mListener;

    public interface ValueMapper {
        public Object getValue(int index);
    }

    public interface OnValueChangedListener {
        public void onChanged();
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtonSignPaint.setColor(Color.WHITE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        mSignWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        setOnTouchListener(this);
        // Default of three indices, 0 to 2, mapped to 50, 100 and 200, starting at index 0 with no
        // listener.
        setStepper(0, 2, 0, new ValueMapper() {

            @Override
            public Object getValue(int index) {
                if (index == 0)
                    return 50;
                else if (index == 1)
                    return 100;
                else
                    return 200;
            }
        }, null);
    }

    /**
     * Replaces all state without redrawing or calling the listener.
     */
    public void setStepper(int start, int end, int index, ValueMapper mapper, OnValueChangedListener listener) {
        mStart = start;
        mEnd = end;
        mIndex = index;
        mMapper = mapper;
        mListener = listener;
    }

    public Object getValue() {
        if (mMapper != null)
            return mMapper.getValue(mIndex);
        else
            return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null)
            return false;
        int x = (int)event.getX();
        int y = (int)event.getY();

        // If a rectangle is still null, its flag keeps its previous value.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mDecRect != null)
                mDecButtonPressed = mDecRect.contains(x, y);
            if (mIncRect != null)
                mIncButtonPressed = mIncRect.contains(x, y);
        } else {
            // Any non-down action, including move and cancel, clears the highlight, so moving the
            // finger drops the pressed color.
            mIncButtonPressed = false;
            mDecButtonPressed = false;
            // Only the up point is tested, so a press that starts elsewhere but ends on a button
            // still steps.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mDecRect != null && mDecRect.contains(x, y)) {
                    // Clamped at the bound: with start 0 and index 0 the new index is 0, so there
                    // is no vibration and no listener call.
                    int newIndex = Math.max(mStart, mIndex - 1);
                    if (mIndex != newIndex) {
                        mIndex = newIndex;
                        VibrationController.vibrateForClick(getContext());
                        if (mListener != null)
                            mListener.onChanged();
                    }
                } else if (mIncRect != null && mIncRect.contains(x, y)) {
                    int newIndex = Math.min(mEnd, mIndex + 1);
                    if (mIndex != newIndex) {
                        mIndex = newIndex;
                        VibrationController.vibrateForClick(getContext());
                        if (mListener != null)
                            mListener.onChanged();
                    }
                }
            }
        }
        // Redraws after every touch so the pressed colors update; returning true keeps the rest of
        // the gesture coming here.
        postInvalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered, whatever the measure mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With width 205 and padding 5, buttonWidth is 100, so decrement covers 0–100 and
        // increment covers 105–205.
        int buttonWidth = (width - mPadding) / 2;

        // Decrement button background
        if (mDecRect == null) {
            mDecRect = new Rect();
        }
        // Set on every draw, so the buttons follow the view's current size.
        mDecRect.set(0, 0, buttonWidth, height);
        int decButtonBgColor = mDisabledColor;
        // Shown active only when a step down is possible and the view is enabled; otherwise gray.
        if (mIndex > mStart && isEnabled())
            if (mDecButtonPressed)
                decButtonBgColor = mPressedColor;
            else
                decButtonBgColor = mRestColor;
        mButtonBgPaint.setColor(decButtonBgColor);
        canvas.drawRect(mDecRect, mButtonBgPaint);

        // Increment button background
        if (mIncRect == null) {
            mIncRect = new Rect();
        }
        mIncRect.set(width - buttonWidth, 0, width, height);
        int incButtonBgColor = mDisabledColor;
        if (mIndex < mEnd && isEnabled())
            if (mIncButtonPressed)
                incButtonBgColor = mPressedColor;
            else
                incButtonBgColor = mRestColor;
        mButtonBgPaint.setColor(incButtonBgColor);
        canvas.drawRect(mIncRect, mButtonBgPaint);

        // Plus button sign, horizontal bar
        int left = width - buttonWidth + (buttonWidth - (height - mPadding * 2)) / 2;
        int top = (height - mSignWidth) / 2;
        int spread = height - mPadding * 2;
        canvas.drawRect(left, top, left + spread,
                top + mSignWidth, mButtonSignPaint);

        // Plus button sign, vertical parts above and below the bar
        left = width - buttonWidth + (buttonWidth - mSignWidth) / 2;
        // Equals mPadding when the difference is even.
        top = (height - spread) / 2;
        // The vertical stroke is drawn as the parts above and below the horizontal bar, each
        // meeting the bar.
        canvas.drawRect(left, top, left + mSignWidth, (height - mSignWidth) / 2, mButtonSignPaint);
        // top + 3 * (spread / 3) rounds spread down to a multiple of 3, so with spread 40 the
        // lower part ends at top + 39.
        canvas.drawRect(left, (height + mSignWidth) / 2, left + mSignWidth, top + 3 * (spread / 3), mButtonSignPaint);

        // Minus button sign
        left = (buttonWidth - (height - mPadding * 2)) / 2;
        top = (height - mSignWidth) / 2;
        spread = height - mPadding * 2;
        canvas.drawRect(left, top, left + spread,
                top + mSignWidth, mButtonSignPaint);
    }
}
