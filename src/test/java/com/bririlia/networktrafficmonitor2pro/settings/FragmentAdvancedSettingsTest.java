/*
 * Robolectric tests that open the settings activity on its third page and check the panel style
 * list, the panel opacity stepper, the background colour picker dialog and the Blockable views.
 * Each test checks what a control leaves behind: the stored preference, the view's text or tag, a
 * MonitorService restart in demo mode, or a setting_changed broadcast. The broadcast and restart
 * checks reuse static helpers from FragmentBasicSettingsTest. lastSettingChanged expects exactly
 * one broadcast and clears the recorded list, so each later check counts only its own broadcasts.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.colorpicker.ColorPickerDialog;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.views.BlockableSettingContainer;
import com.bririlia.networktrafficmonitor2pro.views.BlockableSpinner;
import com.bririlia.networktrafficmonitor2pro.views.BlockableStepperView;
import com.bririlia.networktrafficmonitor2pro.views.BlockableToggleButton;
import com.bririlia.networktrafficmonitor2pro.views.ColorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The advanced settings page, the colour picker and the Blockable views. */
@RunWith(RobolectricTestRunner.class)
public class FragmentAdvancedSettingsTest {

    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Robolectric gives each test a new Application, so the static ConfigController field is
        // set to null before launch and cannot keep a value from an earlier test.
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        app = RuntimeEnvironment.getApplication();
        activity = SettingsActivityTest.launchSettled(app);
        // Index 2 selects the third page, and idling the main looper runs the posted work so the
        // page's views can be found.
        activity.getViewPager().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one MotionEvent straight to the view, with down time equal to event time and meta
     * state 0.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private Intent lastSettingChanged() {
        // 600 ms is past the 500 ms debounce window that the basic settings test measures, so the
        // pending broadcast has gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<Intent> sent = FragmentBasicSettingsTest.settingChangedBroadcasts(app);
        assertEquals(1, sent.size());
        shadowOf(app).clearBroadcastIntents();
        return sent.get(0);
    }

    @Test
    public void panelStyleAndOpacity() {
        View list = activity.findViewById(R.id.panel_style_list);
        assertEquals(View.GONE, list.getVisibility());
        activity.findViewById(R.id.panel_style).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getHeight() > 0);

        // A touch at 5/6 of the list's height is where the test expects the overlay area chart
        // row; on a 600 px list that is y = 500.
        touch(list, MotionEvent.ACTION_DOWN, 10, list.getHeight() * 5 / 6f);
        touch(list, MotionEvent.ACTION_UP, 10, list.getHeight() * 5 / 6f);
        String overlay = "com.bririlia.networktrafficmonitor2pro.service.OverlayAreaChartPanel";
        assertEquals(overlay, SettingsActivityTest.prefs(app).getString("PANEL_STYLE", null));
        TextView name = activity.findViewById(R.id.panel_style_name);
        assertEquals(app.getString(R.string.panel_style_name_overlay_area_chart), name.getText().toString());
        assertEquals(overlay, name.getTag());
        // Changing the panel style stops MonitorService and starts it again in demo mode, instead
        // of sending a setting_changed broadcast.
        FragmentBasicSettingsTest.assertRestartedInDemoMode(app);

        View opacity = activity.findViewById(R.id.stepper_panel_opacity);
        FragmentBasicSettingsTest.tapPlus(opacity);
        // After one plus tap the stored value is 8 and the label text contains 80.
        assertEquals(8, SettingsActivityTest.prefs(app).getInt("PANEL_OPACITY", 0));
        assertTrue(((TextView) activity.findViewById(R.id.text_panel_opacity)).getText().toString().contains("80"));
        Intent sent = lastSettingChanged();
        assertEquals("PANEL_OPACITY", sent.getStringExtra("NAME"));
        // For this setting the broadcast carries the new value as a string, unlike the refresh
        // period broadcast, which sends no VALUE.
        assertEquals("8", sent.getStringExtra("VALUE"));
    }

    private ColorPickerDialog openBgColorPicker() {
        // The click goes to the whole row, not to the swatch inside it.
        activity.findViewById(R.id.panel_bg_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ColorPickerDialog && dialog.isShowing());
        return (ColorPickerDialog) dialog;
    }

    @Test
    public void pickColour() {
        ColorView swatch = activity.findViewById(R.id.btn_panel_bg_color);
        // The swatch tag holds the colour as an int, while the dialog's old and new swatches hold
        // "#AARRGGBB" strings.
        assertEquals(Color.parseColor("#88000000"), swatch.getTag());

        ColorPickerDialog dialog = openBgColorPicker();
        assertEquals("#88000000", dialog.findViewById(R.id.old_color).getTag());
        TextView newColor = dialog.findViewById(R.id.new_color);
        assertEquals("#88000000", newColor.getTag());
        View picker = dialog.findViewById(R.id.color_picker_view);
        // When the picker has not been laid out, it is given a 500 by 500 size so the touch
        // coordinates below fall inside it.
        if (picker.getWidth() == 0) {
            picker.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            picker.layout(0, 0, 500, 500);
        }
        touch(picker, MotionEvent.ACTION_DOWN, 20, 20);
        // Dragging from (20, 20) to a third of the size, about (166.7, 166.7) on a 500 px picker,
        // changes the colour on the new swatch's tag.
        touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() / 3f, picker.getHeight() / 3f);
        String picked = (String) newColor.getTag();
        assertNotEquals("#88000000", picked);

        newColor.performClick();
        assertFalse(dialog.isShowing());
        String saved = SettingsActivityTest.prefs(app).getString("PANEL_BG_COLOR", null);
        // Comparing parsed ints lets the check pass whatever case or format the saved string uses.
        assertEquals(Color.parseColor(picked), Color.parseColor(saved));
        assertEquals(Color.parseColor(picked), swatch.getTag());
        Intent sent = lastSettingChanged();
        assertEquals("PANEL_BG_COLOR", sent.getStringExtra("NAME"));
        // VALUE is the signed decimal int of the colour; for example "#88000000" would be sent as
        // "-2013265920".
        assertEquals(String.valueOf(Color.parseColor(picked)), sent.getStringExtra("VALUE"));

        // the dialog reopens on the new colour; the old swatch only closes it
        dialog = openBgColorPicker();
        assertEquals(picked, dialog.findViewById(R.id.old_color).getTag());
        dialog.findViewById(R.id.old_color).performClick();
        assertFalse(dialog.isShowing());
        // Closing through the old swatch leaves the saved preference string unchanged.
        assertEquals(saved, SettingsActivityTest.prefs(app).getString("PANEL_BG_COLOR", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(FragmentBasicSettingsTest.settingChangedBroadcasts(app).isEmpty());
    }

    @Test
    public void blockableViews() {
        BlockableStepperView stepper = activity.findViewById(R.id.stepper_panel_opacity);
        BlockableSpinner spinner = activity.findViewById(R.id.spinner_font_family);
        BlockableToggleButton toggle = activity.findViewById(R.id.toggle_hide_for_fullscreen_apps);
        BlockableSettingContainer container = activity.findViewById(R.id.hide_for_fullscreen_apps);
        int children = container.getChildCount();

        stepper.setBlocked(true);
        spinner.setBlocked(true);
        toggle.setBlocked(true);
        // Each view is blocked first, so the following setEnabled(true) calls test that a block
        // overrides a request to enable.
        container.setBlocked(true);
        stepper.setEnabled(true);
        spinner.setEnabled(true);
        toggle.setEnabled(true);
        container.setEnabled(true);
        assertFalse(stepper.isEnabled() || spinner.isEnabled() || toggle.isEnabled() || container.isEnabled());
        // Blocking the container appends one child at the end: an ImageView showing the
        // feature_blocked drawable.
        assertEquals(children + 1, container.getChildCount());
        View flag = container.getChildAt(children);
        assertEquals(R.drawable.feature_blocked,
                shadowOf(((ImageView) flag).getDrawable()).getCreatedFromResId());

        stepper.setBlocked(false);
        spinner.setBlocked(false);
        toggle.setBlocked(false);
        container.setBlocked(false);
        // Unblocking re-enables the stepper, spinner and toggle by itself.
        assertTrue(stepper.isEnabled() && spinner.isEnabled() && toggle.isEnabled());
        assertEquals(children, container.getChildCount());
        // The container's flag is removed, but the container stays disabled until setEnabled(true)
        // is called again.
        assertFalse(container.isEnabled());
        container.setEnabled(true);
        assertTrue(container.isEnabled());
    }
}
