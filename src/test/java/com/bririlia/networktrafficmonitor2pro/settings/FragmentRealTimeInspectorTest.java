/*
 * Drives the settings screen's real-time inspector page under Robolectric, with network usage
 * served by a shadowed stats manager, and checks that it lists apps whose traffic grew between 1 s
 * passes. Each test first clears ConfigController's static preference cache and the shadow's usage
 * table. The test installs three apps, launches SettingsActivity with its launcher intent, finds
 * the inspector among the fragments, and then steps it with onePass after each usage change. The
 * first pass only records baselines. Later passes show growth since the previous pass, and
 * destroying the activity must end the inspector's HandlerThread.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.OtherApps;
import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.ShadowNetworkStatsManager;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The real-time inspector, page 2 of the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowNetworkStats.class})
public class FragmentRealTimeInspectorTest {

    // Three installed app uids. Between passes, A and B grow in both directions, while C grows
    // only in upload.
    private static final int UID_A = 10101, UID_B = 10102, UID_C = 10103;

    @Before
    public void setUp() {
        // Clears ConfigController's static sSharedPreference field so no value held from an
        // earlier test carries over.
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        ShadowNetworkStatsManager.reset();
    }

    /** Lets one 1 s pass run on the inspector's thread, then hands its result to the UI. */
    private static void onePass(Fragment inspector) throws Exception {
        // The three steps must run in this order. Advancing the main clock 1000 ms lets the 1 s
        // schedule fire, the background looper then runs the pass, and the last main idle delivers
        // what the pass posted back. If any step is dropped, the views keep the previous pass's
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // mHandlerThread is private, so reflection is used to reach the looper the pass runs on.
        Looper bg = ((HandlerThread) ReflectionHelpers.getField(inspector, "mHandlerThread")).getLooper();
        shadowOf(bg).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAppsWhoseUploadAndDownloadGrew_largestFirst_andLaunchesOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.GET_TASKS, Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.READ_PHONE_STATE);
        // The trailing true and a null label are passed for each app; only the package name is
        // later shown in the row.
        OtherApps.install(app, "com.example.a", null, UID_A, true);
        OtherApps.install(app, "com.example.b", null, UID_B, true);
        OtherApps.install(app, "com.example.c", null, UID_C, true);
        // Starting totals, with upload before download: A begins at 10 000 000 up and 20 000 000
        // down.
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_A, 10_000_000, 20_000_000);
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_B, 5_000, 5_000);
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_C, 5_000, 5_000);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, launch).setup();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment inspector = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentRealTimeInspector) {
                inspector = f;
            }
        }
        assertNotNull("page 2 is the inspector", inspector);
        View root = inspector.getView();
        RecyclerView list = root.findViewById(R.id.list);
        View noTraffic = root.findViewById(R.id.no_traffic);

        // first pass only takes the baselines
        onePass(inspector);
        // No pass has run before this one, so there is nothing to compare against and the list
        // stays empty with the placeholder shown.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noTraffic.getVisibility());

        // A: +2 500 000 B up, +1 999 000 B down; B: +1 000 000 B up, +3 000 B down; C: upload only
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_A, 12_500_000, 21_999_000);
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_B, 1_005_000, 8_000);
        // C's upload grows by 895 000 B but its download stays at 5 000, so C must not appear.
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, UID_C, 900_000, 5_000);
        onePass(inspector);

        assertEquals(View.GONE, noTraffic.getVisibility());
        // Only A and B qualify. A comes first: it grew 2 500 000 up and 1 999 000 down, against
        // B's 1 000 000 up and 3 000 down.
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView creates row views only on layout; without this, findViewByPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Worked from the deltas: 2 500 000 B shows as 2MB and 1 999 000 B as 1MB, so the fraction
        // is dropped. Meanwhile 1 000 000 B stays 1000KB and 3 000 B shows 3KB.
        String[][] expected = {{"com.example.a", "2MB", "1MB"}, {"com.example.b", "1000KB", "3KB"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.pkg_name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tx_diff)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.rx_diff)).getText().toString());
        }

        // tapping B's row launches B
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.b", started.getComponent().getPackageName());

        // nothing grew since the last pass: the baselines moved on, so the list empties again
        onePass(inspector);
        // Usage totals are unchanged since the last pass, so every delta is zero and the list
        // empties again.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noTraffic.getVisibility());

        // closing the screen ends the inspector's background thread
        HandlerThread thread = ReflectionHelpers.getField(inspector, "mHandlerThread");
        controller.pause().stop().destroy();
        // The join is bounded to 1000 ms so a thread that never quits fails the assert instead of
        // hanging the test.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
