/*
 * Hosts the settings screen: a four-page pager with a bar indicator, a chain of permission and
 * system-access prompts on creation, and control of the monitoring service. onResume and onPause
 * each stop and restart MonitorService when monitoring is enabled, and only onResume adds the
 * DEMO_MODE extra. A result for request code 5566 relaunches the activity with MSG_CODE 5567.
 * onCreate uses that code to open the advanced page, and restartService uses it to start the
 * service after a 2000 ms loading dialog. Setting changes reach other components as a debounced
 * broadcast built by broadcastSettingChanged.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.controllers.DebugController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;
import com.bririlia.networktrafficmonitor2pro.views.PageIndicator;

public class SettingsActivity extends FragmentActivity implements ConfigController.SettingChangedCallback {

    public static final String DEBUG_SUBTAG = "SettingsActivity"; 
    /**
     * Every runtime permission request in onCreate uses this one code, so the code alone does not
     * tell the requests apart.
     */
    public static final int REQUEST_CODE_PERMISSION = 64;

    /**
     * Runs the debounced broadcast and the delayed service start on the thread that created the
     * activity.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by onSettingChanged for any key except the monitoring switch, and cleared in onPause.
     */
    private boolean mSettingChanged = false;
    /**
     * Holds the latest setting-change intent. broadcastSettingChangedRunnable sends whatever this
     * holds when it fires, so a newer call replaces an unsent one.
     */
    private Intent mIntent;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Kept so that onDestroy can dismiss a loading dialog from
     * startServiceDelayedAndForceRecheckPurchaseState that is still on screen.
     */
    private ProgressDialog mLoadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DebugController.log(DEBUG_SUBTAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Loaded before any getPreference call below, such as the UI mode check.
        ConfigController.loadPreference(this, null);

        // check screen overlay
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !"6.0".equals(Build.VERSION.RELEASE)) {
            // Shows the overlay notice only in floating panel mode, on API 23 or later, and not
            // when the release string is 6.0.
            if((int)ConfigController.getPreference(this, ConfigController.SP_KEY_UI_MODE) == MonitorService.UI_MODE_FLOATING_PANEL) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.screen_overlay_detected_title);
                builder.setMessage(R.string.screen_overlay_detected_desc);
                builder.setView(R.layout.screen_overlay_detected_image);
                builder.show();
            }
        }

        // save the first install time
        SharedPreferences sp = this.getSharedPreferences("com.bririlia.networktrafficmonitor", Context.MODE_PRIVATE);
        // A value of 0 means the time is not yet stored, so the first creation records it and
        // later ones keep it.
        long installTime = sp.getLong("INSTALL_TIME", 0);
        if(installTime == 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("INSTALL_TIME", System.currentTimeMillis());
            // commit writes synchronously, so the value is saved before the activity continues.
            editor.commit();
        }

        setContentView(R.layout.settings);
        // Monitoring is switched on at every creation; restartService and onPause read this same
        // key to decide whether to run the service.
        ConfigController.setPreference(this, ConfigController.SP_KEY_ENABLE_MONITORING, true);
        
        mPager = (ViewPager)findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive. With four pages, on page 1
        // or 2 all four stay created, while on page 0 page 3 may be dropped.
        mPager.setOffscreenPageLimit(2);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
        pageIndicator.setNumPages(mPagerAdapter.getCount());
        // The indicator redraws from the pager's scroll callbacks.
        mPager.setOnPageChangeListener(pageIndicator);

        // open the advanced settings page when relaunched with MSG_CODE 5567
            Intent intent = getIntent();
            if(intent != null
                    && intent.getIntExtra("MSG_CODE", -1) == 5567) {
                // Reached when onActivityResult has relaunched the activity after request 5566;
                // restartService later clears the extra.
                mPager.setCurrentItem(PagerAdapter.FRAGMENT_ADVANCED_SETTINGS);
            }
        
        // check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Only the first missing permission among these four is requested. The early return
            // skips the phone state, overlay and usage prompts below until a later creation.
            ActivityCompat.requestPermissions(SettingsActivity.this, 
                    new String[] { Manifest.permission.ACCESS_NETWORK_STATE }, REQUEST_CODE_PERMISSION);
            return ;
        }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SettingsActivity.this, 
                    new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED }, REQUEST_CODE_PERMISSION);
            return ;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_TASKS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SettingsActivity.this, 
                    new String[] { Manifest.permission.GET_TASKS }, REQUEST_CODE_PERMISSION);
            return ;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SettingsActivity.this, 
                    new String[] { Manifest.permission.VIBRATE }, REQUEST_CODE_PERMISSION);
            return ;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unlike the branches above, this one does not return, so the prompts below still run.
            ActivityCompat.requestPermissions(SettingsActivity.this, 
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_CODE_PERMISSION);
        }

        // READ_PHONE_STATE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) 
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog is not cancelable, so the user must press OK, which then asks for the
            // permission.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.pls_allow_access_phone_state);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[] { Manifest.permission.READ_PHONE_STATE }, REQUEST_CODE_PERMISSION);
                }
            });

            builder.show();
        }

        // draw over permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
            && !Settings.canDrawOverlays(this)) {
            // The OK button opens the system overlay permission screen; canDrawOverlays is checked
            // again on the next creation.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.pls_allow_draw_over_desc);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);                          
                }
            });
            builder.show();
        }

        // get usage
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // Reads the usage stats op mode without throwing. Any mode other than allowed,
            // including the default mode, leads to the prompt.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
            if(mode != AppOpsManager.MODE_ALLOWED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(R.string.pls_allow_access_usage_desc);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);                          
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onResume() {

        DebugController.log(DEBUG_SUBTAG, "onResume");
        super.onResume();

        mHandler.removeCallbacks(null);

        // Runs on every resume, including the first one after onCreate, so the service restarts
        // each time the screen returns.
        restartService();
    }
    
    /**
     * Shows a dialog once per tag. The flag is saved before the dialog, so the tip counts as shown
     * even when the SDK check skips it. An image of 0 means no picture; any other value is added
     * with 10 px of bottom padding.
     */
    @SuppressLint("NewApi")
    private void showTips(String tag, int title, int msg, int image) {
        SharedPreferences sp = getSharedPreferences("com.bririlia.networktrafficmonitor", Context.MODE_PRIVATE);
        boolean toastShowed = sp.getBoolean(tag, false);
        if(toastShowed) {
            return;
        }else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(tag, true);
            editor.commit();
        }
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setIcon(R.drawable.logo);
            builder.setCancelable(true);
            builder.setMessage(msg);
            if(image != 0) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(image);
                imageView.setPadding(0, 0, 0, 10);
                builder.setView(imageView);
            }
            builder.show();
        }
    }

    /**
     * When monitoring is enabled, stops and then starts MonitorService with DEMO_MODE set. If the
     * launch intent still carries MSG_CODE 5567, the extra is reset to -1 so later resumes take
     * the plain path, and this start goes through the delayed purchase recheck instead.
     */
    private void restartService() {
        boolean monitorEnabled = (boolean)ConfigController.getPreference(SettingsActivity.this, ConfigController.SP_KEY_ENABLE_MONITORING);
        if(monitorEnabled) {
            Intent intent = new Intent(this, MonitorService.class);
            stopService(intent);
            intent.putExtra("DEMO_MODE", true);
            Intent i = getIntent();
            boolean changelog = i != null 
                    && i.getIntExtra("MSG_CODE", -1) == 5567;
            if(changelog) {
                i.putExtra("MSG_CODE", -1);
                startServiceDelayedAndForceRecheckPurchaseState(intent);
            }else {
                startService(intent);
            }
        }
    }

    /**
     * Sets mSettingChanged for every key except the monitoring switch.
     */
    @Override
    public void onSettingChanged(String key, Object value) {

        // monitoring state changes are not counted as setting changes
        if(ConfigController.SP_KEY_ENABLE_MONITORING.equals(key)) {
            return;
        }

        mSettingChanged = true;

        return;
    }
    
    @Override
    protected void onPause() {

        DebugController.log(DEBUG_SUBTAG, "onPause");

        // When monitoring is enabled, stops and restarts the service on pause, this time without
        // the DEMO_MODE extra.
        boolean monitorEnabled = (boolean)ConfigController.getPreference(SettingsActivity.this, ConfigController.SP_KEY_ENABLE_MONITORING);
        if(monitorEnabled) {
            Intent intent = new Intent(this, MonitorService.class);
            stopService(intent);
            startService(intent);
        }
        
        // reset broadcast variable
        if(mSettingChanged) {
            mSettingChanged = false;
        }

        super.onPause();

        return;
    }

    @Override
    protected void onDestroy() {

        DebugController.log(DEBUG_SUBTAG, "onDestroy");

        super.onDestroy();

        // A loading dialog still showing would leak its window.
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }

        return;
    }

    /**
     * Handles only request code 5566 with RESULT_OK. The launch intent gets MSG_CODE 5567 and
     * SINGLE_TOP, this activity finishes, and the new instance opens on the advanced page and runs
     * the delayed service start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        DebugController.log(DEBUG_SUBTAG, "onActivityResult: " + requestCode);
        if (5566 == requestCode ) {
            if (resultCode == Activity.RESULT_OK) {
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.putExtra("MSG_CODE", 5567);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finish();
                startActivity(i);
            }
        } 
    }
    
    /**
     * The two overloads differ only in the VALUE extra; each replaces mIntent and restarts the
     * debounce timer.
     */
    public void broadcastSettingChanged(String key) {
        Intent intent = new Intent(ConfigController.INTENT_SETTING_CHANGED);
        intent.putExtra("NAME", key);
        mIntent = intent;
        broadcastSettingChangedInternal();
    }
    
    public void broadcastSettingChanged(String key, Object value) {
        Intent intent = new Intent(ConfigController.INTENT_SETTING_CHANGED);
        intent.putExtra("NAME", key);
        // value must be non-null because toString is called on it, and it is sent as a string.
        intent.putExtra("VALUE", value.toString());
        mIntent = intent;
        broadcastSettingChangedInternal();
    }
    
    /**
     * Debounces the broadcast: each call cancels the pending send and reposts it, so a burst of
     * changes yields one broadcast of the last intent. For example, three changes 50 ms apart,
     * with a minimum delay longer than 50 ms, send only the third, one delay after it.
     */
    private void broadcastSettingChangedInternal() {
        
        mHandler.removeCallbacks(broadcastSettingChangedRunnable);
        mHandler.postDelayed(broadcastSettingChangedRunnable, ConfigController.MIN_DELAY_BETWEEN_CONTROL_TOUCH);
        
        return;
    }
    
    private Runnable broadcastSettingChangedRunnable = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(mIntent);
        }
    };
    
    /**
     * Adds FORCE_RECHECK_PURCHASE_STATE, shows a loading dialog, then starts the service and
     * closes the dialog 2000 ms later. onDestroy closes a dialog that is still showing.
     */
    public void startServiceDelayedAndForceRecheckPurchaseState(final Intent intent) {
        mHandler.removeCallbacks(null);

        intent.putExtra("FORCE_RECHECK_PURCHASE_STATE", true);
        // The runnable dismisses this final local, even if a later call replaces mLoadingDialog.
        final ProgressDialog dialog = ProgressDialog.show(SettingsActivity.this, 
                null, getString(R.string.dialog_loading), true);
        mLoadingDialog = dialog;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(intent);
                dialog.dismiss();
            }
        }, 2000);
    }

    public PagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    /**
     * Builds a new fragment for each page index; the pager and the MSG_CODE 5567 jump both rely on
     * the page order these constants give.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        
        public static final int FRAGMENT_GENERAL_SETTINGS = 0;
        public static final int FRAGMENT_REALTIME_INSPECTOR = 1;
        public static final int FRAGMENT_ADVANCED_SETTINGS = 2;
        public static final int FRAGMENT_ABOUT = 3;

        public static final int NUM_FRAGMENTS = 4;
        
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DebugController.log(DEBUG_SUBTAG, "get fragment: " + position);
            switch (position) {
            case FRAGMENT_GENERAL_SETTINGS:
                return new FragmentBasicSettings();
            case FRAGMENT_REALTIME_INSPECTOR:
                return new FragmentRealTimeInspector();
            case FRAGMENT_ADVANCED_SETTINGS:
                return new FragmentAdvancedSettings();
            case FRAGMENT_ABOUT:
                return new FragmentAbout();
            // Not reached through the pager, which asks only for positions below getCount.
            default:
                return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_FRAGMENTS;
        }
    }
}
