package com.bririlia.networktrafficmonitor2pro.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The charts' history rules: each keeps the samples whose bars fit its width and scales to the
 * largest kept value for the monitor filter. The three classes keep their own copies of these
 * rules; the overlay chart scales mode 0 to the larger direction, the others to the stacked sum.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartPanelTest {

    @Test
    public void chartsKeepFittingBarsAndScalePerFilter() {
        Context ctx = RuntimeEnvironment.getApplication();
        check(new HistogramPanel.Panel(ctx, null), "mMaxSum", 255);
        check(new AreaChartPanel.Panel(ctx, null), "mMaxSum", 255);
        check(new OverlayAreaChartPanel.Panel(ctx, null), "mMax", 250);
    }

    private static void check(View chart, String maxField, long expectedBothMax) {
        String name = chart.getClass().getName();
        View container = new View(chart.getContext());
        container.layout(0, 0, 300, 10);
        chart.layout(0, 0, 200, 10);
        ReflectionHelpers.callInstanceMethod(chart, "setContainer",
                ReflectionHelpers.ClassParameter.from(View.class, container));
        numBars(chart, 30); // 200 of 300 px: 20 bars fit, 22 samples kept

        add(chart, 1000, 1000); // dropped before it can set the scale
        for (int i = 1; i <= 25; i++) {
            add(chart, i * 10, 5);
        }
        List<Long> tx = ReflectionHelpers.getField(chart, "mTx");
        List<Long> rx = ReflectionHelpers.getField(chart, "mRx");
        assertEquals(name, 22, tx.size());
        assertEquals(name, 22, rx.size());
        assertEquals(name, 40L, (long) tx.get(0));
        assertEquals(name, 250L, (long) tx.get(21));
        assertEquals(name, expectedBothMax, (long) ReflectionHelpers.getField(chart, maxField));

        long[][] filters = { { 1, 250 }, { 2, 5 }, { 7, 0 }, { 0, expectedBothMax } };
        for (long[] f : filters) {
            ReflectionHelpers.callInstanceMethod(chart, "setMonitorFilter",
                    ReflectionHelpers.ClassParameter.from(int.class, (int) f[0]));
            assertEquals(name + " filter " + f[0], f[1], (long) ReflectionHelpers.getField(chart, maxField));
        }

        // more bars keep the history and let it grow; fewer trim it on the next sample
        numBars(chart, 60);
        ReflectionHelpers.callInstanceMethod(chart, "setMonitorFilter",
                ReflectionHelpers.ClassParameter.from(int.class, 2));
        add(chart, 1, 99); // the new sample counts for the scale too
        assertEquals(name, 99L, (long) ReflectionHelpers.getField(chart, maxField));
        assertEquals(name, 23, ((List<?>) ReflectionHelpers.getField(chart, "mTx")).size());
        numBars(chart, 15);
        assertEquals(name, 23, ((List<?>) ReflectionHelpers.getField(chart, "mTx")).size());
        add(chart, 0, 0);
        assertEquals(name, 12, ((List<?>) ReflectionHelpers.getField(chart, "mTx")).size());
    }

    private static void numBars(View chart, int n) {
        ReflectionHelpers.callInstanceMethod(chart, "setNumTrafficBars",
                ReflectionHelpers.ClassParameter.from(int.class, n));
    }

    private static void add(View chart, long tx, long rx) {
        ReflectionHelpers.callInstanceMethod(chart, "addTraffic",
                ReflectionHelpers.ClassParameter.from(long.class, tx),
                ReflectionHelpers.ClassParameter.from(long.class, rx));
    }
}
