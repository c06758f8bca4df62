/*
 * Robolectric tests for the monitoring switch and the basic settings page, plus static helpers
 * that the advanced settings test also uses. The switch test checks the stored flag, the dependent
 * controls, the cancelled notification and the service calls. It also checks that rebuilding the
 * screen turns monitoring back on. Other controls either save a value and send a setting_changed
 * broadcast after a debounce, or stop and restart MonitorService in demo mode.
 * settingChangedBroadcasts and assertRestartedInDemoMode read the broadcasts and service calls
 * that Robolectric records for the application.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The monitoring switch and the basic settings page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBasicSettingsTest {

    /**
     * The action that settingChangedBroadcasts filters on.
     */
    static final String SETTING_CHANGED = "com.bririlia.networktrafficmonitor2pro.setting_changed";

    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Robolectric gives each test a new Application, so the static field is set to null before
        // the activity is launched.
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        app = RuntimeEnvironment.getApplication();
        activity = SettingsActivityTest.launchSettled(app);
    }

    /** Draws the stepper so its buttons exist, then taps its plus (right) button. */
    static void tapPlus(View stepper) {
        // The bitmap takes the view's current size, and Bitmap.createBitmap throws if the width or
        // height is 0, so the stepper must already be laid out.
        stepper.draw(new Canvas(Bitmap.createBitmap(stepper.getWidth(), stepper.getHeight(), Bitmap.Config.ARGB_8888)));
        // The tap lands 2 px in from the right edge and at half the height; for a 300 by 60
        // stepper that is (298, 30).
        float x = stepper.getWidth() - 2, y = stepper.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stepper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        stepper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static List<Intent> settingChangedBroadcasts(Application app) {
        List<Intent> out = new ArrayList<>();
        // Keeps every recorded broadcast with this action, in the order sent, since the last
        // clearBroadcastIntents.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (SETTING_CHANGED.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    static void assertRestartedInDemoMode(Application app) {
        // getNextStoppedService takes the oldest stop record off the queue, so each call checks a
        // new stop.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent started = SettingsActivityTest.lastStartedService(app);
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // The extra defaults to false, so a start without DEMO_MODE fails here.
        assertTrue(started.getBooleanExtra("DEMO_MODE", false));
    }

    @Test
    public void monitoringSwitch() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 3 is posted first, so that turning monitoring off can be shown to
        // cancel it.
        nm.notify(3, new Notification());
        ToggleButton toggle = activity.findViewById(R.id.toggle_start_monitoring);
        assertTrue(toggle.isChecked());

        activity.findViewById(R.id.start_monitoring).performClick();
        assertFalse(toggle.isChecked());
        // The flag is checked both through ConfigController and in the stored preferences.
        assertEquals(false, ConfigController.getPreference(app, "ENABLE_MONITORING"));
        assertFalse(SettingsActivityTest.prefs(app).getBoolean("ENABLE_MONITORING", true));
        // Turning monitoring off disables the controls that depend on it.
        assertFalse(activity.findViewById(R.id.spinner_ui_mode).isEnabled());
        assertFalse(activity.findViewById(R.id.stepper_refresh_period).isEnabled());
        assertFalse(activity.findViewById(R.id.stepper_panel_opacity).isEnabled());
        assertFalse(activity.findViewById(R.id.panel_bg_color).isEnabled());
        assertNull(shadowOf(nm).getNotification(3));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Switching off records a stop but no start.
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.start_monitoring).performClick();
        assertTrue(toggle.isChecked());
        assertEquals(true, ConfigController.getPreference(app, "ENABLE_MONITORING"));
        assertTrue(activity.findViewById(R.id.spinner_ui_mode).isEnabled());
        assertTrue(activity.findViewById(R.id.stepper_panel_opacity).isEnabled());
        assertRestartedInDemoMode(app);

        // switched off, then the screen is made again (as on rotation), which turns monitoring on: the toggle shows on
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.start_monitoring).performClick();
        controller.recreate();
        // After recreate the flag is true again, even though the click before it switched
        // monitoring off.
        assertEquals(true, ConfigController.getPreference(app, "ENABLE_MONITORING"));
        assertTrue(((ToggleButton) controller.get().findViewById(R.id.toggle_start_monitoring)).isChecked());
    }

    @Test
    public void broadcastControlsSaveAndDebounce() {
        View stepper = activity.findViewById(R.id.stepper_refresh_period);
        tapPlus(stepper);
        // One plus tap leaves 1500 ms stored, and the label shows it as seconds ("1.5").
        assertEquals(1500L, SettingsActivityTest.prefs(app).getLong("CHECK_PERIOD_MILLI_SECOND", 0));
        assertEquals(1500L, ConfigController.getPreference(app, "CHECK_PERIOD_MILLI_SECOND"));
        assertTrue(((TextView) activity.findViewById(R.id.text_refresh_period)).getText().toString().contains("1.5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<Intent> sent = settingChangedBroadcasts(app);
        assertEquals(1, sent.size());
        assertEquals("CHECK_PERIOD_MILLI_SECOND", sent.get(0).getStringExtra("NAME"));
        // The refresh period broadcast names the setting but carries no VALUE.
        assertNull(sent.get(0).getStringExtra("VALUE"));

        // the show-bars toggle stores the inverse (TEXT_ONLY); two changes within 500 ms send only the last
        shadowOf(app).clearBroadcastIntents();
        ToggleButton showBars = activity.findViewById(R.id.toggle_show_bars);
        assertFalse(showBars.isChecked());
        // The stepper tap and the toggle click happen at about the same moment, so they fall
        // inside one debounce window.
        tapPlus(stepper);
        activity.findViewById(R.id.show_bars).performClick();
        assertTrue(showBars.isChecked());
        assertFalse(SettingsActivityTest.prefs(app).getBoolean("TEXT_ONLY", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 400 ms after the changes nothing has been sent; at 600 ms one broadcast has gone out,
        // naming only the last change.
        assertTrue(settingChangedBroadcasts(app).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        sent = settingChangedBroadcasts(app);
        assertEquals(1, sent.size());
        assertEquals("TEXT_ONLY", sent.get(0).getStringExtra("NAME"));
    }

    @Test
    public void restartControlsAndUiModeSwitch() {
        ToggleButton wifi = activity.findViewById(R.id.toggle_wifi_ssid);
        assertTrue(wifi.isChecked());
        activity.findViewById(R.id.show_wifi_ssid).performClick();
        assertFalse(wifi.isChecked());
        assertFalse(SettingsActivityTest.prefs(app).getBoolean("WIFI_SSID", true));
        // The Wi-Fi SSID toggle restarts the service instead of sending a broadcast.
        assertRestartedInDemoMode(app);

        View panel = activity.findViewById(R.id.panel_settings);
        View notification = activity.findViewById(R.id.notification_settings);
        // In the starting UI mode the notification settings are shown and the panel settings are
        // hidden.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, notification.getVisibility());
        ((Spinner) activity.findViewById(R.id.spinner_ui_mode)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting mode 0 stores 0, swaps which settings group is visible, shows the screen
        // overlay alert and restarts the service.
        assertEquals(0, SettingsActivityTest.prefs(app).getInt("UI_MODE", -1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, notification.getVisibility());
        assertEquals(app.getString(R.string.screen_overlay_detected_desc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertRestartedInDemoMode(app);
    }
}
