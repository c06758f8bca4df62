/*
 * Checks the activity that picks the apps for which the panel hides. It lists the other installed
 * apps with checkboxes drawn from the stored HIDE_PANEL_APP_LIST set, and tapping a row adds or
 * removes that package. setUp clears ConfigController's static cache and installs two apps
 * labelled Alpha and Beta. hidden() reads the raw stored set and also asserts that
 * ConfigController reports the same set, so both storage and cache are checked after every tap. A
 * second test checks that pausing stops and restarts MonitorService only while ENABLE_MONITORING
 * is true.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.OtherApps;
import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Choosing the apps for which the panel hides. */
@RunWith(RobolectricTestRunner.class)
public class HidePanelAppListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        app = RuntimeEnvironment.getApplication();
        OtherApps.install(app, "com.example.a", "Alpha", 10101, true);
        OtherApps.install(app, "com.example.b", "Beta", 10102, true);
    }

    /**
     * Finds a row by its shown label rather than by position, since list order is not asserted.
     * Returns null when no laid-out child carries that label.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (label.equals(((TextView) child.findViewById(R.id.package_name)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Set<String> hidden() {
        // Passing null as the default means an absent set comes back as null rather than empty.
        Set<String> stored = app.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_PRIVATE)
                .getStringSet("HIDE_PANEL_APP_LIST", null);
        assertEquals(stored, ConfigController.getPreference(app, "HIDE_PANEL_APP_LIST"));
        return stored;
    }

    @Test
    public void listsOtherLaunchableApps_andTapTogglesHiding() {
        // A is seeded as hidden before the activity opens, so its checkbox must start checked.
        ConfigController.setPreference(app, "HIDE_PANEL_APP_LIST", new HashSet<>(Arrays.asList("com.example.a")));
        HidePanelAppListActivity activity = Robolectric.buildActivity(HidePanelAppListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // ListView creates child rows only on layout, and row() scans those children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);

        // the two other apps, not this one
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are ApplicationInfo. This app is installed too, but must not be
            // offered.
            assertFalse(app.getPackageName().equals(((ApplicationInfo) list.getAdapter().getItem(i)).packageName));
        }
        View alpha = row(list, "Alpha");
        View beta = row(list, "Beta");
        assertNotNull(alpha);
        assertNotNull(beta);
        CheckBox alphaBox = alpha.findViewById(R.id.chkBox);
        CheckBox betaBox = beta.findViewById(R.id.chkBox);
        assertTrue(alphaBox.isChecked());
        assertFalse(betaBox.isChecked());

        // The click goes to the row, not the checkbox. Worked: {a} plus b gives {a, b}, then
        // removing a gives {b}.
        beta.performClick();
        assertTrue(betaBox.isChecked());
        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.b")), hidden());
        alpha.performClick();
        assertFalse(alphaBox.isChecked());
        assertEquals(new HashSet<>(Arrays.asList("com.example.b")), hidden());
    }

    @Test
    public void pauseRestartsMonitorService_onlyWhileMonitoring() {
        ActivityController<HidePanelAppListActivity> controller =
                Robolectric.buildActivity(HidePanelAppListActivity.class).setup();
        // Drops service starts made during setup, so only those caused by pause are seen.
        shadowOf(app).clearStartedServices();
        controller.pause();
        // With default settings monitoring is on, so pause records one stop and one start of
        // MonitorService.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once monitoring is turned off, a further resume and pause must record neither a stop nor
        // a start.
        ConfigController.setPreference(app, "ENABLE_MONITORING", false);
        controller.resume().pause();
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
