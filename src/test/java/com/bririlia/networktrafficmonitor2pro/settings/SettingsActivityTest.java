/*
 * Covers SettingsActivity's launch, ConfigController's preference rules, the reset-all button, and
 * the about page. launch starts the activity with the manifest's launcher intent and idles the
 * main looper. launchSettled also drains the service starts, stops, and broadcasts that launch
 * produced. The helpers are static and package-private, so other tests in this package can call
 * them. On launch the screen writes default preferences and an install time, shows four pages, and
 * requests the network-state permission when it is missing. When the normal permissions are
 * granted, it asks for coarse location and shows the phone-state and overlay prompts instead.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;
import com.bririlia.networktrafficmonitor2pro.views.PageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Opening the settings screen, resetting all settings, the about page, and ConfigController's rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * With these granted, a launch gets past the network-state request and moves on to the
     * coarse-location request and two prompts.
     */
    static final String[] NORMAL_PERMISSIONS = {Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.GET_TASKS, Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE};

    private Application app;

    @Before
    public void setUp() {
        // Clears ConfigController's static sSharedPreference field so a value cached by an earlier
        // test is not seen.
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity the manifest names, as the launcher does. */
    static SettingsActivity launch(Application app) {
        // Uses the manifest's launcher intent, so the activity gets the same intent a launcher
        // would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SettingsActivity activity = (SettingsActivity) Robolectric.buildActivity(
                SettingsActivity.class, launch).setup().get();
        // Runs work that setup posted to the main looper, such as dialogs and permission requests.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Launches the screen, then forgets the service starts, stops and broadcasts that launch made. */
    static SettingsActivity launchSettled(Application app) {
        SettingsActivity activity = launch(app);
        // Called only to drain recorded starts; its return value is ignored.
        lastStartedService(app);
        // The empty loop body pops recorded stops until none remain.
        while (shadowOf(app).getNextStoppedService() != null) { }
        shadowOf(app).clearBroadcastIntents();
        return activity;
    }

    /** The last service start recorded, draining the others. */
    static Intent lastStartedService(Application app) {
        Intent started = null;
        // Each call pops the next recorded start in order, so the loop ends holding the latest
        // one. The result is null when none was recorded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started = i;
        }
        return started;
    }

    static SharedPreferences prefs(Context context) {
        // This is the file that ConfigController's stored values land in.
        return context.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_PRIVATE);
    }

    @Test
    public void openSettingsScreen() {
        // Stored as false before launch; the launch turns it back to true, as asserted below.
        prefs(app).edit().putBoolean("ENABLE_MONITORING", false).commit();
        SettingsActivity activity = launch(app);

        SharedPreferences sp = prefs(app);
        assertEquals("1.0", sp.getString("NTM_VERSION", null));
        assertEquals(1000L, sp.getLong("CHECK_PERIOD_MILLI_SECOND", 0));
        assertEquals(1, sp.getInt("UI_MODE", -1));
        assertEquals("#88000000", sp.getString("PANEL_BG_COLOR", null));
        assertTrue(sp.getBoolean("ENABLE_MONITORING", false));
        assertEquals(true, ConfigController.getPreference(activity, "ENABLE_MONITORING"));
        // The install time is kept in a second preferences file with a different name.
        SharedPreferences first = app.getSharedPreferences("com.bririlia.networktrafficmonitor", Context.MODE_PRIVATE);
        assertTrue(first.getLong("INSTALL_TIME", 0) > 0);

        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.pageIndicator) instanceof PageIndicator);
        // without the network-state permission it is asked for first, and nothing else comes up
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Intent started = lastStartedService(app);
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // The last service start the launch made is MonitorService with DEMO_MODE set to true.
        assertTrue(started.getBooleanExtra("DEMO_MODE", false));

        // a later launch keeps the first install time
        first.edit().putLong("INSTALL_TIME", 1234L).commit();
        // A relaunch must leave the existing INSTALL_TIME of 1234 as it is.
        launch(app);
        assertEquals(1234L, first.getLong("INSTALL_TIME", 0));
    }

    @Test
    public void permissionPromptsWhenNormalPermissionsGranted() {
        shadowOf(app).grantPermissions(NORMAL_PERMISSIONS);
        SettingsActivity activity = launch(app);

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        List<CharSequence> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            messages.add(shadowOf((AlertDialog) d).getMessage());
        }
        // Two prompts are shown, in order: phone state first, then drawing over other apps.
        assertEquals(2, messages.size());
        assertEquals(app.getString(R.string.pls_allow_access_phone_state), messages.get(0).toString());
        assertEquals(app.getString(R.string.pls_allow_draw_over_desc), messages.get(1).toString());

        // OK on the phone-state prompt asks for that permission; OK on the overlay prompt opens its settings
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void configControllerRules() {
        // before loading, the cache answers with the defaults
        assertEquals(1, ConfigController.getPreference(app, "UI_MODE"));
        assertEquals(7, ConfigController.getPreference(app, "PANEL_OPACITY"));
        assertNull(ConfigController.getPreference(app, "NO_SUCH_KEY"));

        // loading reads stored values, writes missing defaults and writes the installed version back
        prefs(app).edit().putString("NTM_VERSION", "0.9").putInt("UNIT_LENGTH", 2).commit();
        ConfigController.loadPreference(app, null);
        assertEquals("1.0", prefs(app).getString("NTM_VERSION", null));
        assertEquals("1.0", ConfigController.getPreference(app, "NTM_VERSION"));
        assertEquals(2, ConfigController.getPreference(app, "UNIT_LENGTH"));
        // PANEL_OPACITY was missing from the file, so loading wrote its default of 7.
        assertEquals(7, prefs(app).getInt("PANEL_OPACITY", 0));

        // reset rewrites only the changed values, each through the callback
        final List<String> changed = new ArrayList<>();
        // resetPreferences takes one object. A ContextWrapper around app that also implements the
        // callback serves as both the context and the receiver of change reports.
        class Recorder extends ContextWrapper implements ConfigController.SettingChangedCallback {
            Recorder() {
                super(app);
            }

            @Override
            public void onSettingChanged(String key, Object value) {
                changed.add(key);
            }
        }
        ConfigController.setPreference(app, "PANEL_STYLE", "x.Y");
        // Worked: UNIT_LENGTH goes from 2 back to 4, and PANEL_STYLE goes from "x.Y" back to the
        // HistogramPanel class name. Every other key already holds its default, so exactly two
        // callbacks arrive.
        ConfigController.resetPreferences(new Recorder());
        assertEquals(2, changed.size());
        assertTrue(changed.contains("UNIT_LENGTH") && changed.contains("PANEL_STYLE"));
        assertEquals(4, prefs(app).getInt("UNIT_LENGTH", 0));
        assertEquals("com.bririlia.networktrafficmonitor2pro.service.HistogramPanel",
                prefs(app).getString("PANEL_STYLE", null));
    }

    @Test
    public void resetAllSettingsRelaunches() {
        SettingsActivity activity = launch(app);
        ConfigController.setPreference(activity, "UNIT_LENGTH", 2);
        ConfigController.setPreference(activity, "PANEL_OPACITY", 3);

        // The button shows a confirmation dialog. OK resets values in both the file and the cache,
        // finishes the activity, and starts SettingsActivity with the launcher category.
        activity.findViewById(R.id.reset_all_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_reset_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, prefs(app).getInt("UNIT_LENGTH", 0));
        assertEquals(7, prefs(app).getInt("PANEL_OPACITY", 0));
        assertEquals(7, ConfigController.getPreference(app, "PANEL_OPACITY"));
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void aboutPageShowsNameAndVersion() {
        SettingsActivity activity = launch(app);
        // The about page is not inflated until the pager reaches it.
        assertNull(activity.findViewById(R.id.about_version));

        // The about page is the last of the four pages, at index 3.
        activity.getViewPager().setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.about_app_name);
        TextView version = activity.findViewById(R.id.about_version);
        assertNotNull(version);
        assertEquals(app.getString(R.string.app_name), name.getText().toString());
        // The version text ends with 1.0, the same value written as NTM_VERSION.
        assertTrue(version.getText().toString().endsWith("1.0"));
    }
}
