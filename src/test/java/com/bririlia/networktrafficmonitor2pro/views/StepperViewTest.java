/*
 * Drives StepperView directly to check that its index stays within its bounds. The test sets a
 * range with a mapper that gives index times 10 and a listener that counts calls. It lays the view
 * out at 200 by 40 and taps by sending a down and an up event to onTouch: x = 190 hits plus at the
 * right end and x = 10 hits minus at the left. Taps before the first draw change nothing. After
 * drawing, taps beyond either bound leave the value unchanged and do not call the listener.
 */
package com.bririlia.networktrafficmonitor2pro.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StepperView's bounds, which every stepper of the basic and advanced settings pages rests on. */
@RunWith(RobolectricTestRunner.class)
public class StepperViewTest {

    /**
     * Kept as a field because the anonymous listener cannot assign to a local variable.
     */
    private int calls;

    private static void tap(StepperView stepper, float x) {
        long t = SystemClock.uptimeMillis();
        // y = 20 is the vertical middle of the 40-pixel height, and both events carry the same
        // time.
        stepper.onTouch(stepper, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        stepper.onTouch(stepper, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 20, 0));
    }

    @Test
    public void indexStaysWithinBounds() {
        StepperView stepper = new StepperView(RuntimeEnvironment.getApplication(), null);
        // Judging by the values asserted (start 20, top 30, bottom 10), the arguments give lowest
        // index 1, highest index 3, and start index 2.
        stepper.setStepper(1, 3, 2, new StepperView.ValueMapper() {
            @Override
            public Object getValue(int index) {
                return index * 10;
            }
        }, new StepperView.OnValueChangedListener() {
            @Override
            public void onChanged() {
                calls++;
            }
        });
        stepper.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        stepper.layout(0, 0, 200, 40);
        // no buttons before the first draw
        tap(stepper, 190);
        assertEquals(20, stepper.getValue());
        stepper.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));

        // Worked: the first plus moves the index from 2 to 3 and calls the listener once. The next
        // two plus taps find index 3 already at the top and change nothing.
        for (int i = 0; i < 3; i++) {
            tap(stepper, 190); // plus
        }
        assertEquals(30, stepper.getValue());
        assertEquals(1, calls);
        // Worked: two minus taps move the index 3 to 2 to 1, adding two calls for a total of 3.
        // The remaining two taps find index 1 already at the bottom.
        for (int i = 0; i < 4; i++) {
            tap(stepper, 10); // minus
        }
        assertEquals(10, stepper.getValue());
        assertEquals(3, calls);
    }
}
