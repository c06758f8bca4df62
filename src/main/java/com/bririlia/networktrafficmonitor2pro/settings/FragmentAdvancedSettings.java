/*
 * Builds the advanced settings screen for the traffic panel. Each control is loaded from a stored
 * preference, and each change is written back through ConfigController and usually announced with
 * the host activity's broadcastSettingChanged. All wiring happens in setupUI, which onCreateView
 * calls; each control it wires is also collected in mControls so that setEnabled can switch the
 * controls on or off together. Choosing a panel style works differently: it stores a class name,
 * creates that class by reflection to show its name and demo picture, and restarts MonitorService
 * in demo mode. When setup runs disabled, the list is emptied and a buy button is shown instead.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.colorpicker.ColorPickerDialog;
import com.bririlia.networktrafficmonitor2pro.colorpicker.Utils;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.controllers.VibrationController;
import com.bririlia.networktrafficmonitor2pro.service.AbstractClient;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;
import com.bririlia.networktrafficmonitor2pro.views.ColorView;
import com.bririlia.networktrafficmonitor2pro.views.StepperView;

import java.util.ArrayList;

/**
 * Must be hosted by SettingsActivity, because setupUI casts getActivity() to it and the listeners
 * call its broadcastSettingChanged; any other host fails with a ClassCastException.
 */
public class FragmentAdvancedSettings extends Fragment {
    /**
     * Views are held in fields so the anonymous listeners can read each one's current value and
     * the preference key stored in its tag.
     */
    private StepperView mStepperPanelOpacity;
    private StepperView mStepperNumBars;
    private Spinner mSpinnerFontFamily;
    private StepperView mStepperTextSize;
    private ColorView mPanelBgColor;
    private ColorView mPanelFgColor;
    private ColorView mRxBarColor;
    private ColorView mTxBarColor;
    private Spinner mSpinnerMonitorFilter;
    /**
     * Unlike the other controls, this view's tag holds the class name of the chosen panel style,
     * not a preference key.
     */
    private TextView mPanelStyleName;
    private ToggleButton mToggleHideFullscreen;

    /**
     * The font preference stores an index into this array, not the family name, so reordering or
     * removing entries changes what saved values mean.
     */
    public static final String[] FONT_FAMILY_ARR = {"sans-serif", "sans-serif-light",
            "sans-serif-condensed", "sans-serif-thin", "sans-serif-medium"};

    /**
     * These are the views that setEnabled toggles. setupUI refills the list on each run.
     */
    private ArrayList<View> mControls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        // Here the screen is always built in the enabled state.
        setupUI(view, true);
        return view;
    }

    /**
     * This acts only on the views in mControls at call time. Before onCreateView, or after a
     * disabled setup has emptied the list, it changes nothing.
     */
    public void setEnabled(boolean enabled) {
        for (View control : mControls) {
            control.setEnabled(enabled);
        }
    }

    private void setupUI(View view, boolean isEnabled) {
        final SettingsActivity context = (SettingsActivity) getActivity();
        // Clearing first keeps views from being listed twice if setupUI runs again on a new view.
        mControls.clear();
        // Panel style
        final View panelStyleContainer = view.findViewById(R.id.panel_style);
        final View panelStyleList = view.findViewById(R.id.panel_style_list);
        mPanelStyleName = (TextView) view.findViewById(R.id.panel_style_name);
        final ImageView panelStyleDrawable = (ImageView) view.findViewById(R.id.panel_style_drawable);
        mControls.add(panelStyleContainer);
        mControls.add(panelStyleDrawable);
        mControls.add(panelStyleList);
        try {
            // The container's tag holds the preference key that the touch listener later writes
            // to.
            panelStyleContainer.setTag(ConfigController.SP_KEY_PANEL_STYLE);
            // The stored value is a fully qualified class name, which is created with its
            // no-argument constructor to get the display name and preview drawable.
            String panelStyle = ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_STYLE).toString();
            AbstractClient client = (AbstractClient) Class.forName(panelStyle).newInstance();
            mPanelStyleName.setText(client.getName(context));
            mPanelStyleName.setTag(panelStyle);
            panelStyleDrawable.setImageDrawable(client.getDemoDrawable(context));
        }
        catch (Exception e) {
            // A missing class, a class that is not an AbstractClient, or a failing constructor is
            // only logged, so the name and picture keep their layout defaults.
            e.printStackTrace();
        }
        // Rows of the touch list map to this array by index, so the first row selects the first
        // class name.
        final String[] styles = new String[] {
                "com.bririlia.networktrafficmonitor2pro.service.HistogramPanel",
                "com.bririlia.networktrafficmonitor2pro.service.AreaChartPanel",
                "com.bririlia.networktrafficmonitor2pro.service.OverlayAreaChartPanel"
        };
        panelStyleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                // Tapping the style row shows or hides the list of choices.
                panelStyleList.setVisibility(panelStyleList.getVisibility() == View.VISIBLE ?
                        View.GONE : View.VISIBLE);
            }
        });
        // Row selection comes from the touch position rather than from per-row click listeners.
        panelStyleList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event consumes ACTION_DOWN, which is what makes the
                // matching ACTION_UP reach this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    VibrationController.vibrateForClick(context);
                    // For example, a height of 300 gives rows of 100 pixels: y 250 selects index
                    // 2, y -20 divides to 0, and y 350 gives 3, which is clamped to 2.
                    int y = (int) event.getY();
                    int height = v.getHeight();
                    // The list is split into equal rows, one per style; releases outside the view pick the nearest row
                    int selectedIndex = Math.max(0, Math.min(styles.length - 1, y / (height / styles.length)));
                    String style = styles[selectedIndex];
                    // The new style is saved before the reflective load, so it stays stored even
                    // if loading the class for the preview fails.
                    ConfigController.setPreference(context, panelStyleContainer.getTag().toString(), style);
                    try {
                        AbstractClient panel = (AbstractClient) Class.forName(style).newInstance();
                        mPanelStyleName.setText(panel.getName(context));
                        mPanelStyleName.setTag(style);
                        panelStyleDrawable.setImageDrawable(panel.getDemoDrawable(context));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Start preview service
                    context.stopService(new Intent(context, MonitorService.class));
                    context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
                }
                return true;
            }
        });

        // Panel opacity
        int opacity = (int) ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_OPACITY);
        // The stored opacity is a step from 1 to 10, matching the stepper range below.
        mStepperPanelOpacity = (StepperView) view.findViewById(R.id.stepper_panel_opacity);
        mControls.add(mStepperPanelOpacity);
        final TextView textPanelOpacity = (TextView) view.findViewById(R.id.text_panel_opacity);
        // The label shows ten times the step, so a stored 7 is displayed as 70.
        textPanelOpacity.setText(context.getString(R.string.title_panel_opacity, opacity * 10));
        mStepperPanelOpacity.setTag(ConfigController.SP_KEY_PANEL_OPACITY);
        // The identity mapper makes getValue return the raw step, which onChanged converts back to
        // an int through its string form.
        mStepperPanelOpacity.setStepper(1, 10, opacity, new StepperView.ValueMapper() {
            @Override
            public Object getValue(int raw) {
                return raw;
            }
        }, new StepperView.OnValueChangedListener() {
            @Override
            public void onChanged() {
                int value = Integer.parseInt(mStepperPanelOpacity.getValue().toString());
                // The key comes from the stepper's tag, so the saved and broadcast key always
                // match the one the value was read from.
                ConfigController.setPreference(context, mStepperPanelOpacity.getTag().toString(), value);
                textPanelOpacity.setText(context.getString(R.string.title_panel_opacity, value*10));
                context.broadcastSettingChanged(mStepperPanelOpacity.getTag().toString(), value);
            }
        });

        // Texts font family
        int fontFamily = (int) ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_FONT_FAMILY);
        mSpinnerFontFamily = (Spinner) view.findViewById(R.id.spinner_font_family);
        mControls.add(mSpinnerFontFamily);
        mSpinnerFontFamily.setTag(ConfigController.SP_KEY_PANEL_FONT_FAMILY);
        // The dropdown lists the raw family names from FONT_FAMILY_ARR, and the spinner position
        // equals the stored index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, FONT_FAMILY_ARR);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerFontFamily.setAdapter(adapter);
        // The saved index is selected before the listener is attached. If the listener still fires
        // for this initial selection, it only writes the same index back.
        mSpinnerFontFamily.setSelection(fontFamily, true);
        mSpinnerFontFamily.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position (0 to 4) is saved and broadcast as an int, not the family name.
                ConfigController.setPreference(context, mSpinnerFontFamily.getTag().toString(), position);
                context.broadcastSettingChanged(mSpinnerFontFamily.getTag().toString(), position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Texts size
        int textSize = (int) ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_FONT_SIZE);
        // The text size is a plain number from 4 to 10, and the label shows that same number
        // without scaling.
        mStepperTextSize = (StepperView) view.findViewById(R.id.stepper_text_size);
        mControls.add(mStepperTextSize);
        final TextView textTextSize = (TextView) view.findViewById(R.id.text_text_size);
        textTextSize.setText(context.getString(R.string.title_text_size, textSize));
        mStepperTextSize.setTag(ConfigController.SP_KEY_PANEL_FONT_SIZE);
        // The range is 4 to 10 with an identity mapper, so the saved value is the step itself; for
        // example, a step of 6 saves and shows 6.
        mStepperTextSize.setStepper(4, 10, textSize, new StepperView.ValueMapper() {
            @Override
            public Object getValue(int raw) {
                return raw;
            }
        }, new StepperView.OnValueChangedListener() {
            @Override
            public void onChanged() {
                int value = Integer.parseInt(mStepperTextSize.getValue().toString());
                ConfigController.setPreference(context, mStepperTextSize.getTag().toString(), value);
                textTextSize.setText(context.getString(R.string.title_text_size, value));
                context.broadcastSettingChanged(mStepperTextSize.getTag().toString(), value);
            }
        });

        // Panel bg color
        String bgColor = ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_BG_COLOR).toString();
        // Colors are stored as strings that Color.parseColor must accept; a malformed stored value
        // throws here and stops the rest of setup.
        mPanelBgColor = (ColorView) view.findViewById(R.id.btn_panel_bg_color);
        mPanelBgColor.setColor(Color.parseColor(bgColor));
        View panelBgColorContainer = view.findViewById(R.id.panel_bg_color);
        mControls.add(mPanelBgColor);
        mControls.add(panelBgColorContainer);
        panelBgColorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                // The current color is read from the ColorView's tag as an int and passed through
                // an RGB string, which seeds the picker.
                String bgColor = Utils.convertToRGB((int) mPanelBgColor.getTag());
                ColorPickerDialog colors = new ColorPickerDialog(context, Color.parseColor(bgColor));
                colors.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // The preference keeps the RGB string, but the broadcast carries the int
                        // color from the picker.
                        String rgb = Utils.convertToRGB(color);
                        ConfigController.setPreference(context, ConfigController.SP_KEY_PANEL_BG_COLOR, rgb);
                        mPanelBgColor.setColor(color);
                        context.broadcastSettingChanged(ConfigController.SP_KEY_PANEL_BG_COLOR, color);
                    }
                });
                colors.show();
            }
        });

        // Panel fg color
        String fgColor = ConfigController.getPreference(context, ConfigController.SP_KEY_PANEL_FG_COLOR).toString();
        // This follows the same read, pick, save and broadcast flow as the background color, using
        // the foreground key.
        mPanelFgColor = (ColorView) view.findViewById(R.id.btn_panel_fg_color);
        mPanelFgColor.setColor(Color.parseColor(fgColor));
        View panelFgColorContainer = view.findViewById(R.id.panel_fg_color);
        mControls.add(mPanelFgColor);
        mControls.add(panelFgColorContainer);
        panelFgColorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                String fgColor = Utils.convertToRGB((int) mPanelFgColor.getTag());
                ColorPickerDialog colors = new ColorPickerDialog(context, Color.parseColor(fgColor));
                colors.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        String rgb = Utils.convertToRGB(color);
                        ConfigController.setPreference(context, ConfigController.SP_KEY_PANEL_FG_COLOR, rgb);
                        mPanelFgColor.setColor(color);
                        context.broadcastSettingChanged(ConfigController.SP_KEY_PANEL_FG_COLOR, color);
                    }
                });
                colors.show();
            }
        });

        // Rx traffic bar color
        String rxBarColor = ConfigController.getPreference(context, ConfigController.SP_KEY_DOWNLOAD_BAR_COLOR).toString();
        // The receive bar uses the download bar color key for both the saved string and the
        // broadcast int.
        mRxBarColor = (ColorView) view.findViewById(R.id.btn_rx_bar_color);
        mRxBarColor.setColor(Color.parseColor(rxBarColor));
        View rxBarContainer = view.findViewById(R.id.rx_bar_color);
        mControls.add(mRxBarColor);
        mControls.add(rxBarContainer);
        rxBarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                String rxBarColor = Utils.convertToRGB((int) mRxBarColor.getTag());
                ColorPickerDialog colors = new ColorPickerDialog(context, Color.parseColor(rxBarColor));
                colors.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        String rgb = Utils.convertToRGB(color);
                        ConfigController.setPreference(context, ConfigController.SP_KEY_DOWNLOAD_BAR_COLOR, rgb);
                        mRxBarColor.setColor(color);
                        context.broadcastSettingChanged(ConfigController.SP_KEY_DOWNLOAD_BAR_COLOR, color);
                    }
                });
                colors.show();
            }
        });

        // Tx traffic bar color
        String txBarColor = ConfigController.getPreference(context, ConfigController.SP_KEY_UPLOAD_BAR_COLOR).toString();
        // The transmit bar uses the upload bar color key, with the same string-stored,
        // int-broadcast split.
        mTxBarColor = (ColorView) view.findViewById(R.id.btn_tx_bar_color);
        mTxBarColor.setColor(Color.parseColor(txBarColor));
        View txBarContainer = view.findViewById(R.id.tx_bar_color);
        mControls.add(mTxBarColor);
        mControls.add(txBarContainer);
        txBarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                String txBarColor = Utils.convertToRGB((int) mTxBarColor.getTag());
                ColorPickerDialog colors = new ColorPickerDialog(context, Color.parseColor(txBarColor));
                colors.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        String rgb = Utils.convertToRGB(color);
                        ConfigController.setPreference(context, ConfigController.SP_KEY_UPLOAD_BAR_COLOR, rgb);
                        mTxBarColor.setColor(color);
                        context.broadcastSettingChanged(ConfigController.SP_KEY_UPLOAD_BAR_COLOR, color);
                    }
                });
                colors.show();
            }
        });

        // Number of bars
        int numBars = (int) ConfigController.getPreference(context, ConfigController.SP_KEY_NUMBER_OF_BARS);
        // The stored value is an index from 0 to 2 into the bars array, not the bar count itself.
        mStepperNumBars = (StepperView) view.findViewById(R.id.stepper_num_bars);
        mControls.add(mStepperNumBars);
        final TextView textNumBars = (TextView) view.findViewById(R.id.text_num_bars);
        // These are the bar counts that indexes 0, 1 and 2 display; for example, a stored 1 shows
        // 100.
        final int[] bars = new int[] {50, 100, 200};
        textNumBars.setText(getString(R.string.title_num_bars, bars[numBars]));
        mStepperNumBars.setTag(ConfigController.SP_KEY_NUMBER_OF_BARS);
        // The stepper range 0 to 2 keeps every value a valid index into bars.
        mStepperNumBars.setStepper(0, 2, numBars, new StepperView.ValueMapper() {
            @Override
            public Object getValue(int raw) {
                return raw;
            }
        }, new StepperView.OnValueChangedListener() {
            @Override
            public void onChanged() {
                int value = Integer.parseInt(mStepperNumBars.getValue().toString());
                ConfigController.setPreference(context, mStepperNumBars.getTag().toString(), value);
                // The label is looked up through bars, but the preference and broadcast carry the
                // index.
                textNumBars.setText(getString(R.string.title_num_bars, bars[value]));
                context.broadcastSettingChanged(mStepperNumBars.getTag().toString(), value);
            }
        });

        // Monitor filter
        int monitorMode = (int) ConfigController.getPreference(context, ConfigController.SP_KEY_MONITOR_MODE);
        // The monitor mode is stored as the spinner position: 0 for no filter, 1 for upload only,
        // 2 for download only.
        mSpinnerMonitorFilter = (Spinner) view.findViewById(R.id.spinner_monitor_filter);
        mControls.add(mSpinnerMonitorFilter);
        mSpinnerMonitorFilter.setTag(ConfigController.SP_KEY_MONITOR_MODE);
        // The entry order here fixes the meaning of each stored mode index, so it must not be
        // rearranged independently of saved data.
        String[] arr = new String[] {
            getString(R.string.monitor_filter_no),
            getString(R.string.monitor_filter_upload_only),
            getString(R.string.monitor_filter_download_only)
        };
        ArrayAdapter<String> monitorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, arr);
        monitorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerMonitorFilter.setAdapter(monitorAdapter);
        // The saved mode is selected before the listener is attached, as with the font spinner.
        mSpinnerMonitorFilter.setSelection(monitorMode, true);
        mSpinnerMonitorFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ConfigController.setPreference(context, mSpinnerMonitorFilter.getTag().toString(), position);
                context.broadcastSettingChanged(mSpinnerMonitorFilter.getTag().toString(), position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Hide for fullscreen apps
        boolean fullscreen = (boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_HIDE_PANEL_FULLSCREEN);
        // The toggle's tag holds its preference key, and the container click handler uses it.
        mToggleHideFullscreen = (ToggleButton) view.findViewById(R.id.toggle_hide_for_fullscreen_apps);
        mToggleHideFullscreen.setTag(ConfigController.SP_KEY_HIDE_PANEL_FULLSCREEN);
        mToggleHideFullscreen.setChecked(fullscreen);
        mControls.add(mToggleHideFullscreen);
        View fullscreenContainer = view.findViewById(R.id.hide_for_fullscreen_apps);
        mControls.add(fullscreenContainer);
        fullscreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationController.vibrateForClick(context);
                // Clicking the row flips the toggle by hand and saves the new state.
                boolean checked = mToggleHideFullscreen.isChecked();
                mToggleHideFullscreen.setChecked(!checked);
                ConfigController.setPreference(context, mToggleHideFullscreen.getTag().toString(), !checked);
                // Only the key is broadcast here, without a value, unlike the other settings.
                context.broadcastSettingChanged(mToggleHideFullscreen.getTag().toString());
            }
        });

        // Hide panel app list
        View hidePanelApps = view.findViewById(R.id.launch_hide_panel_app_list);
        // The app list row gets a click listener and joins mControls only below Lollipop; on newer
        // versions it is left unwired and untouched by setEnabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mControls.add(hidePanelApps);
            hidePanelApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VibrationController.vibrateForClick(context);
                    context.startActivity(new Intent(context, HidePanelAppListActivity.class));
                }
            });
        }

        // This applies the requested state to every control collected above.
        setEnabled(isEnabled);

        if (!isEnabled) {
            // Emptying the list after disabling means later setEnabled(true) calls cannot
            // re-enable these controls.
            mControls.clear();
        }

        final View btnBuy = view.findViewById(R.id.btnBuy);
        // The buy button appears only in disabled mode and is hidden otherwise.
        if (!isEnabled) {
            btnBuy.setVisibility(View.VISIBLE);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This first tries the store app's market scheme for this package. If no
                        // activity handles that scheme, it falls back to the web page.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.bririlia.networktrafficmonitor2pro")));
                    }
                    catch (ActivityNotFoundException e) {
                        // Fallback: open on Google Play website
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.bririlia.networktrafficmonitor2pro")));
                    }
                    // The reminder toast is shown after either store page has been launched.
                    Toast.makeText(getActivity(), R.string.uninstall_reminder, Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            btnBuy.setVisibility(View.GONE);
        }
    }
}
