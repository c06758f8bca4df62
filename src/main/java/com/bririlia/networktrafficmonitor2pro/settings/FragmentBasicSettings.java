/*
 * Builds the basic settings page inside SettingsActivity. Each control starts from a
 * ConfigController preference, and its listener writes the new value back under the key stored in
 * the view's tag. The change then reaches the monitor in one of two ways: MonitorService is
 * stopped and started again with a DEMO_MODE extra, or SettingsActivity.broadcastSettingChanged is
 * called with that key. The views gathered in mControls are enabled or disabled together by the
 * start-monitoring row, which also switches the advanced settings page through the activity's
 * pager adapter. Resetting clears every preference and relaunches the app's launch activity.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.controllers.VibrationController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;
import com.bririlia.networktrafficmonitor2pro.views.StepperView;

import java.util.ArrayList;

/**
 * Can only be hosted by a SettingsActivity. onCreateView casts its activity to that type and uses
 * the activity's pager, pager adapter and broadcastSettingChanged.
 */
public class FragmentBasicSettings extends Fragment{
	
	/**
	 * Holds the views whose enabled state follows the start-monitoring toggle. The rows hidden by
	 * visibility (max network accessors, auto-hide timeout) are not in this list, but the steppers
	 * inside them are.
	 */
	private ArrayList<View> mControls = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A host that is not a SettingsActivity fails here with a ClassCastException before any
		// view is built.
		final SettingsActivity context = (SettingsActivity) getActivity();
		final View root = inflater.inflate(R.layout.fragment_basic_settings, container, false);
		
		final ToggleButton toggleStartMonitoring = (ToggleButton) root.findViewById(R.id.toggle_start_monitoring);
		// Shows the stored state, not one saved with the view: SettingsActivity turns monitoring on
		// each time it is created.
		toggleStartMonitoring.setSaveEnabled(false);
		// getPreference returns a plain Object per key, so each read is cast to the type stored
		// under that key: Boolean, Integer or Long.
		toggleStartMonitoring.setChecked((Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_MONITORING));
		// The click is handled on the whole row, and the listener flips the toggle itself. The
		// toggle therefore always shows the value just written to the preference.
		root.findViewById(R.id.start_monitoring).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				// The old checked state decides everything below. For example, if the toggle was
				// checked (monitoring on), the click unchecks it, stores false, disables each
				// control in mControls and the advanced page, and only stops the service.
				final boolean enableMonitoring = toggleStartMonitoring.isChecked();
				toggleStartMonitoring.setChecked(!enableMonitoring);
				ConfigController.setPreference(context, ConfigController.SP_KEY_ENABLE_MONITORING, !enableMonitoring);
				
				for(View control: mControls){
					control.setEnabled(!enableMonitoring);
				}
				
				// Fetches the advanced page at its fixed pager index so its controls take the same
				// enabled state as this page's. The null check skips this step when the adapter
				// yields no fragment.
				FragmentAdvancedSettings advancedFragment = (FragmentAdvancedSettings) context.getPagerAdapter().instantiateItem(
						context.getViewPager(), SettingsActivity.PagerAdapter.FRAGMENT_ADVANCED_SETTINGS);
				if(advancedFragment != null){
					advancedFragment.setEnabled(!enableMonitoring);
				}
				
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ConfigController.NOTIFICATION_ID_NOTIFICATION_UI);
				
				// Turning monitoring on stops any running service before starting it. A running
				// instance is ended first, and the new start carries the DEMO_MODE extra.
				if(!enableMonitoring){ //enabling
					context.stopService(new Intent(context, MonitorService.class));
					context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
				}else{
					context.stopService(new Intent(context, MonitorService.class));
				}
			}
		});
		
		// The stored value is used directly as the spinner position. Adapter entries must stay in
		// the order of the MonitorService UI_MODE constants, because the chosen position is both
		// saved and compared against those constants.
		final int uiMode = (Integer) ConfigController.getPreference(context , ConfigController.SP_KEY_UI_MODE); 
		
		final Spinner spinnerUiMode = (Spinner) root.findViewById(R.id.spinner_ui_mode);
		mControls.add(spinnerUiMode);
		// The preference key is kept in the view's tag, and the listener reads it back with
		// getTag().toString() when saving.
		spinnerUiMode.setTag(ConfigController.SP_KEY_UI_MODE);
		
		ArrayAdapter<String> adapterUiMode = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
			getString(R.string.floating_panel),
			getString(R.string.notification)
		});
		adapterUiMode.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerUiMode.setAdapter(adapterUiMode);
		spinnerUiMode.setSelection(uiMode, true);
		spinnerUiMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				//floating panel on Android 6.0+ (except 6.0 itself): warn about screen overlays
				if(position == MonitorService.UI_MODE_FLOATING_PANEL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !"6.0".equals(Build.VERSION.RELEASE)){
					// The overlay warning is informational only. The selection is still saved, the
					// sections are switched and the service is restarted, whether or not the
					// dialog is dismissed.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.screen_overlay_detected_title);
					builder.setMessage(R.string.screen_overlay_detected_desc);
					builder.setView(R.layout.screen_overlay_detected_image);
					builder.show();
				}
				
				// The order here is save the position, show only the matching settings section,
				// then restart the service so the new mode takes effect.
				ConfigController.setPreference(context, spinnerUiMode.getTag().toString(), position);
				setUiMode(root, position);
				
				context.stopService(new Intent(context, MonitorService.class));
				context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		// Sets section visibility from the stored mode during creation, so the page shows the
		// right group before any selection event arrives.
		setUiMode(root, uiMode);
		
		// Index into the three theme entries below (light, dark, my theme), stored as an Integer.
		final int notificationTheme = (Integer) ConfigController.getPreference(context, ConfigController.SP_KEY_NOTIFICATION_THEME); 
		
		final Spinner spinnerNotificationTheme = (Spinner) root.findViewById(R.id.spinner_notification_theme);
		mControls.add(spinnerNotificationTheme);
		spinnerNotificationTheme.setTag(ConfigController.SP_KEY_NOTIFICATION_THEME);
		
		ArrayAdapter<String> notificationThemeAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
			getString(R.string.theme_light),
			getString(R.string.theme_dark),
			getString(R.string.theme_my_theme)
		});
		notificationThemeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerNotificationTheme.setAdapter(notificationThemeAdapter);
		spinnerNotificationTheme.setSelection(notificationTheme, true);
		spinnerNotificationTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// Theme changes restart the service rather than broadcasting the key. The same
				// holds for the floating panel theme, foreground monitoring and Wi-Fi SSID.
				ConfigController.setPreference(context, spinnerNotificationTheme.getTag().toString(), position);
				context.stopService(new Intent(context, MonitorService.class));
				context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		
		// Same three-entry index scheme as the notification theme, kept under its own preference
		// key.
		final int floatingPanelTheme = (Integer) ConfigController.getPreference(context, ConfigController.SP_KEY_FLOATING_PANEL_THEME); 
		
		final Spinner spinnerFloatingPanelTheme = (Spinner) root.findViewById(R.id.spinner_floating_panel_theme);
		mControls.add(spinnerFloatingPanelTheme);
		spinnerFloatingPanelTheme.setTag(ConfigController.SP_KEY_FLOATING_PANEL_THEME);
		
		ArrayAdapter<String> adapterFloatingPanelTheme = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
			getString(R.string.theme_light),
			getString(R.string.theme_dark),
			getString(R.string.theme_my_theme)
		});
		adapterFloatingPanelTheme.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerFloatingPanelTheme.setAdapter(adapterFloatingPanelTheme);
		spinnerFloatingPanelTheme.setSelection(floatingPanelTheme, true);
		spinnerFloatingPanelTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				ConfigController.setPreference(context, spinnerFloatingPanelTheme.getTag().toString(), position);
				context.stopService(new Intent(context, MonitorService.class));
				context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		
		long checkPeriodMilliSecond = (Long) ConfigController.getPreference(context, ConfigController.SP_KEY_CHECK_PERIOD_MILLI_SECOND);
		
		// Integer division rounds the stored period down to a multiple of 500 ms. For example,
		// 1700 becomes 1500, so the stepper always lands on one of its steps.
		checkPeriodMilliSecond = (checkPeriodMilliSecond / 500) * 500;
		
		final StepperView stepperRefreshPeriod = (StepperView) root.findViewById(R.id.stepper_refresh_period);
		stepperRefreshPeriod.setTag(ConfigController.SP_KEY_CHECK_PERIOD_MILLI_SECOND);
		mControls.add(stepperRefreshPeriod);
		final TextView textRefreshPeriod = (TextView) root.findViewById(R.id.text_refresh_period);
		// Shows the period in seconds as a float. For example, 1500 ms is formatted as 1.5.
		textRefreshPeriod.setText(context.getString(R.string.title_refresh_period, ((float) checkPeriodMilliSecond / 1000)));
		// The stepper has indices 0 to 9, which map to periods of 500 to 5000 ms. The start index
		// is period/500 - 1; for example, 1500 gives index 2, and the mapper turns index 2 back
		// into (2+1)*500 = 1500.
		stepperRefreshPeriod.setStepper(0, 9, (int)((checkPeriodMilliSecond / 500) - 1), new StepperView.ValueMapper(){
			@Override
			public Object getValue(int value){
				return (value + 1) * 500;
			}
		}, new StepperView.OnValueChangedListener(){
			@Override
			public void onChanged(){
				// getValue returns whatever the mapper produced (an Integer here), so it is turned
				// into text and parsed as a long before saving.
				long value = Long.valueOf(stepperRefreshPeriod.getValue().toString());
				
				ConfigController.setPreference(context, stepperRefreshPeriod.getTag().toString(), value);
				textRefreshPeriod.setText(context.getString(R.string.title_refresh_period, ((float) value / 1000)));
				
				// The refresh period is sent by broadcast, so the running service is not restarted
				// for this change.
				context.broadcastSettingChanged(stepperRefreshPeriod.getTag().toString());
			}
		});
		
		// The stored flag means text only, so the toggle shows its negation: checked means bars
		// are drawn.
		final boolean showBars = !(Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_TEXT_ONLY);
		
		final ToggleButton toggleShowBars = (ToggleButton) root.findViewById(R.id.toggle_show_bars);
		mControls.add(toggleShowBars);
		toggleShowBars.setTag(ConfigController.SP_KEY_TEXT_ONLY); //this toggle is opposite of the actual preference, when setting the preference, value should not be negated
		toggleShowBars.setChecked(showBars);
		
		final View containerShowBars = root.findViewById(R.id.show_bars);  
		mControls.add(containerShowBars);
		containerShowBars.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				// Because the toggle is the inverse of the preference, the old checked state
				// equals the new text-only value. For example, a checked toggle (bars on,
				// text-only false) becomes unchecked, and true is stored.
				final boolean enableShowBars = toggleShowBars.isChecked();
				toggleShowBars.setChecked(!enableShowBars); //invert current state
				ConfigController.setPreference(context, toggleShowBars.getTag().toString(), enableShowBars);
				
				context.broadcastSettingChanged(toggleShowBars.getTag().toString());
			}
		});
		
		final boolean radioTechMode = (Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_NETWORK_TYPE);
		
		final ToggleButton toggleRadioTech = (ToggleButton) root.findViewById(R.id.toggle_radio_tech);
		mControls.add(toggleRadioTech);
		toggleRadioTech.setTag(ConfigController.SP_KEY_ENABLE_NETWORK_TYPE);
		toggleRadioTech.setChecked(radioTechMode);
		
		final View containerRadioTech = root.findViewById(R.id.radio_tech);  
		mControls.add(containerRadioTech);
		containerRadioTech.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				// The radio tech row stores the new checked state directly, because this toggle
				// and its preference have the same sense.
				final boolean enabled = toggleRadioTech.isChecked();
				toggleRadioTech.setChecked(!enabled); //invert current state
				ConfigController.setPreference(context, toggleRadioTech.getTag().toString(), !enabled);
				
				context.broadcastSettingChanged(toggleRadioTech.getTag().toString());
			}
		});
		
		final boolean networkAccessorMode = (Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON);
		
		final ToggleButton toggleNetworkAccessor = (ToggleButton) root.findViewById(R.id.toggle_network_accessor);
		mControls.add(toggleNetworkAccessor);
		toggleNetworkAccessor.setTag(ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON);
		toggleNetworkAccessor.setChecked(networkAccessorMode);
		
		final View containerMaxNetworkAccessors = root.findViewById(R.id.max_network_accessors);
		// The max-icons row is shown only while the icon preference is on.
		containerMaxNetworkAccessors.setVisibility(networkAccessorMode ? View.VISIBLE : View.GONE);
		
		final View containerNetworkAccessor = root.findViewById(R.id.network_accessor);
		mControls.add(containerNetworkAccessor);
		containerNetworkAccessor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				final boolean enabled = toggleNetworkAccessor.isChecked();
				toggleNetworkAccessor.setChecked(!enabled); //invert current state
				ConfigController.setPreference(context, toggleNetworkAccessor.getTag().toString(), !enabled);
				// Uses the old state. If the icon option was on before the click, it is now off
				// and the max-icons row is hidden; otherwise the row is shown.
				containerMaxNetworkAccessors.setVisibility(enabled ? View.GONE : View.VISIBLE);
				
				context.broadcastSettingChanged(toggleNetworkAccessor.getTag().toString());
			}
		});
		
		int maxNetworkAccessors = (Integer) ConfigController.getPreference(context, ConfigController.SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS);
		
		final StepperView stepperMaxNetworkAccessors = (StepperView) root.findViewById(R.id.stepper_max_network_accessors);
		mControls.add(stepperMaxNetworkAccessors);
		stepperMaxNetworkAccessors.setTag(ConfigController.SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS);
		final TextView textMaxNetworkAccessors = (TextView) root.findViewById(R.id.text_max_network_accessors);
		textMaxNetworkAccessors.setText(context.getString(R.string.subtitle_max_network_accessors, maxNetworkAccessors));
		// Indices 1 to 3 map to themselves, so the stored count is used as the start index with no
		// conversion.
		stepperMaxNetworkAccessors.setStepper(1, 3, maxNetworkAccessors, new StepperView.ValueMapper(){
			@Override
			public Object getValue(int value){
				return value;
			}
		}, new StepperView.OnValueChangedListener(){
			@Override
			public void onChanged(){
				// The identity mapper returns an Integer, which is parsed back from its text
				// before saving and before filling the subtitle.
				int value = Integer.parseInt(stepperMaxNetworkAccessors.getValue().toString());
				
				ConfigController.setPreference(context, stepperMaxNetworkAccessors.getTag().toString(), value);
				textMaxNetworkAccessors.setText(context.getString(R.string.subtitle_max_network_accessors, value));
				
				context.broadcastSettingChanged(stepperMaxNetworkAccessors.getTag().toString());
			}
		});
		
		final boolean hideBarIfNoTraffic = (Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_HIDE_BAR_IF_NO_TRAFFIC);
		
		final ToggleButton toggleAutoHide = (ToggleButton) root.findViewById(R.id.toggle_auto_hide);
		mControls.add(toggleAutoHide);
		toggleAutoHide.setTag(ConfigController.SP_KEY_HIDE_BAR_IF_NO_TRAFFIC);
		toggleAutoHide.setChecked(hideBarIfNoTraffic);
		
		final View containerAutohideTimeout = root.findViewById(R.id.auto_hide_timeout);
		// The timeout row is visible only while auto-hide is enabled.
		containerAutohideTimeout.setVisibility(hideBarIfNoTraffic ? View.VISIBLE : View.GONE);
		
		final View containerAutoHide = root.findViewById(R.id.auto_hide);
		mControls.add(containerAutoHide);
		containerAutoHide.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				final boolean enabled = toggleAutoHide.isChecked();
				toggleAutoHide.setChecked(!enabled); //invert current state
				ConfigController.setPreference(context, toggleAutoHide.getTag().toString(), !enabled);
				// The timeout row follows the new auto-hide state, derived from the old checked
				// value exactly as in the network accessor row.
				containerAutohideTimeout.setVisibility(enabled ? View.GONE : View.VISIBLE);
				
				context.broadcastSettingChanged(toggleAutoHide.getTag().toString());
			}
		});
		
		// The timeout is stored in milliseconds but the stepper counts whole seconds.
		long durationHide = (Long) ConfigController.getPreference(context, ConfigController.SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC);
		
		final StepperView stepperAutoHideTimeout = (StepperView) root.findViewById(R.id.stepper_auto_hide_timeout);
		mControls.add(stepperAutoHideTimeout);
		stepperAutoHideTimeout.setTag(ConfigController.SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC);
		final TextView textAutoHideTimeout = (TextView) root.findViewById(R.id.text_auto_hide_timeout);
		// Long division drops any sub-second part. For example, 3000 ms shows as 3 and 3500 ms
		// would also show as 3.
		textAutoHideTimeout.setText(context.getString(R.string.subtitle_auto_hide_timeout, durationHide / 1000));
		// The stepper has indices 1 to 8 seconds, with start index durationHide/1000. The mapper
		// multiplies by 1000, so index 3 saves 3000 ms.
		stepperAutoHideTimeout.setStepper(1, 8, (int) (durationHide / 1000), new StepperView.ValueMapper(){
			@Override
			public Object getValue(int value){
				return value * 1000;
			}
		}, new StepperView.OnValueChangedListener(){
			@Override
			public void onChanged(){
				long value = Long.parseLong(stepperAutoHideTimeout.getValue().toString());
				
				ConfigController.setPreference(context, stepperAutoHideTimeout.getTag().toString(), value);
				textAutoHideTimeout.setText(context.getString(R.string.subtitle_auto_hide_timeout, value / 1000));
				
				context.broadcastSettingChanged(stepperAutoHideTimeout.getTag().toString());
			}
		});
		
		// Foreground service preference; a change here takes effect through a service restart
		// instead of a broadcast.
		final boolean servicePriority = (Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_FOREGROUND_SERVICE);
		
		final ToggleButton toggleForegroundMonitoring = (ToggleButton) root.findViewById(R.id.toggle_foreground_monitoring);
		mControls.add(toggleForegroundMonitoring);
		toggleForegroundMonitoring.setTag(ConfigController.SP_KEY_FOREGROUND_SERVICE);
		toggleForegroundMonitoring.setChecked(servicePriority);
		
		final View containerForegroundMonitoring = root.findViewById(R.id.foreground_monitoring);
		mControls.add(containerForegroundMonitoring);
		containerForegroundMonitoring.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);
				
				final boolean enabled = toggleForegroundMonitoring.isChecked();
				toggleForegroundMonitoring.setChecked(!enabled); //invert current state
				ConfigController.setPreference(context, toggleForegroundMonitoring.getTag().toString(), !enabled);
				
				context.stopService(new Intent(context, MonitorService.class));
				context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
			}
		});
		// Hides the row on Android 7.0 and later, but the row stays in mControls and keeps its
		// listener.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			containerForegroundMonitoring.setVisibility(View.GONE); //hide android 7.0+
		}

		// Wi-Fi SSID display preference. Like the foreground option, a change restarts the
		// service.
		final boolean wifiSsid = (Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_WIFI_SSID);
		
		final ToggleButton toggleWifiSsid = (ToggleButton) root.findViewById(R.id.toggle_wifi_ssid);
		mControls.add(toggleWifiSsid);
		toggleWifiSsid.setTag(ConfigController.SP_KEY_WIFI_SSID);
		toggleWifiSsid.setChecked(wifiSsid);
		
		final View containerShowWifiSsid = root.findViewById(R.id.show_wifi_ssid);
		mControls.add(containerShowWifiSsid);
		containerShowWifiSsid.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				VibrationController.vibrateForClick(context);

				final boolean enabled = toggleWifiSsid.isChecked();
				toggleWifiSsid.setChecked(!enabled); //invert current state
				ConfigController.setPreference(context, toggleWifiSsid.getTag().toString(), !enabled);

				context.stopService(new Intent(context, MonitorService.class));
				context.startService(new Intent(context, MonitorService.class).putExtra("DEMO_MODE", true));
			}
		});

		// Index into the four corner entries below (left top, right top, left bottom, right
		// bottom). The entry order defines what each stored number means.
		final int panelPositionMode = (Integer) ConfigController.getPreference(context , ConfigController.SP_KEY_PANEL_POSITION_MODE); 

		final Spinner spinnerPanelPosition = (Spinner) root.findViewById(R.id.spinner_panel_position);
		mControls.add(spinnerPanelPosition);
		spinnerPanelPosition.setTag(ConfigController.SP_KEY_PANEL_POSITION_MODE);

		ArrayAdapter<String> panelPositionAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
				getString(R.string.panel_position_left_top),
				getString(R.string.panel_position_right_top),                
				getString(R.string.panel_position_left_bottom),
				getString(R.string.panel_position_right_bottom),
		});
		panelPositionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerPanelPosition.setAdapter(panelPositionAdapter);
		spinnerPanelPosition.setSelection(panelPositionMode, true);
		spinnerPanelPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				ConfigController.setPreference(context, spinnerPanelPosition.getTag().toString(), position);

				context.broadcastSettingChanged(spinnerPanelPosition.getTag().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		// Index into the two label orders, upload/download first or download/upload first.
		final int labelPositionMode = (Integer) ConfigController.getPreference(context , ConfigController.SP_KEY_TX_RX_LABEL_POSITION_MODE);

		final Spinner spinnerLabelPosition = (Spinner) root.findViewById(R.id.spinner_tx_rx_label_position);
		mControls.add(spinnerLabelPosition);
		spinnerLabelPosition.setTag(ConfigController.SP_KEY_TX_RX_LABEL_POSITION_MODE);

		ArrayAdapter<String> labelPositionAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
				getString(R.string.tx_rx_label_position_ul_dl),
				getString(R.string.tx_rx_label_position_dl_ul)
		});
		labelPositionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerLabelPosition.setAdapter(labelPositionAdapter);
		spinnerLabelPosition.setSelection(labelPositionMode, true);
		spinnerLabelPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				ConfigController.setPreference(context, spinnerLabelPosition.getTag().toString(), position);

				context.broadcastSettingChanged(spinnerLabelPosition.getTag().toString());

				// Below API 17 the choice is still saved and broadcast; the toast only tells the
				// user it has no effect there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
					Toast.makeText(getActivity(), R.string.tx_rx_label_position_not_supported, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		// spinner unit length
		final int unitLength = (Integer) ConfigController.getPreference(context , ConfigController.SP_KEY_UNIT_LENGTH);

		// The five entries fix the stored indices: kilobyte, kilobit, megabyte, megabit, then
		// automatic.
		final Spinner spinnerUnitLength = (Spinner) root.findViewById(R.id.spinner_unit_length);
		mControls.add(spinnerUnitLength);
		spinnerUnitLength.setTag(ConfigController.SP_KEY_UNIT_LENGTH);

		ArrayAdapter<String> unitLengthAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, new String[]{
				getString(R.string.unit_length_kbyte_item),
				getString(R.string.unit_length_kbit_item),
				getString(R.string.unit_length_mbyte_item),
				getString(R.string.unit_length_mbit_item),
				getString(R.string.unit_length_auto_item)
		});
		unitLengthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerUnitLength.setAdapter(unitLengthAdapter);
		spinnerUnitLength.setSelection(unitLength, true);
		spinnerUnitLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				ConfigController.setPreference(context, spinnerUnitLength.getTag().toString(), position);

				context.broadcastSettingChanged(spinnerUnitLength.getTag().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});

		// Reset goes through a confirmation dialog rather than clearing settings right away.
		root.findViewById(R.id.reset_all_settings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				resetAllSettings(getActivity());
			}
		});
		
		return root;
	}
	
	/**
	 * Shows the settings group that matches mode and hides the other. A mode equal to neither
	 * UI_MODE constant hides both groups; root must be the view inflated by onCreateView.
	 */
	void setUiMode(final View root, int mode){
		root.findViewById(R.id.panel_settings).setVisibility(mode == MonitorService.UI_MODE_FLOATING_PANEL ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.notification_settings).setVisibility(mode == MonitorService.UI_MODE_NOTIFICATION ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Only the positive button acts. Cancelling or dismissing the dialog leaves all preferences as
	 * they are.
	 */
	private void resetAllSettings(final Activity activity){
		new AlertDialog.Builder(activity)
		.setIcon(R.drawable.logo)
		.setTitle(R.string.title_reset_settings)
		.setCancelable(true)
		.setMessage(R.string.title_reset_settings)
		.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i){
				// Preferences are cleared before the relaunch, so the relaunched screen reads the
				// reset values.
				ConfigController.resetPreferences(activity);
				
				final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				// setFlags replaces any flags on the launch intent with SINGLE_TOP alone.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				// finish only schedules the activity's teardown, so the fragment is still attached
				// for the startActivity call that follows.
				activity.finish();
				
				startActivity(intent);
			}
		})
		.show();
	}
}
