/*
 * Runs a long-lived Android service that samples device-wide byte counters on a timer and drives a
 * display client chosen from preferences: either a floating overlay added through WindowManager or
 * a notification-based client. onStartCommand re-arms a wake-up alarm and builds the client once
 * through onPurchaseStateChanged and initService, then startRefresh schedules the sampling timers.
 * Timer threads compute rates and per-app usage, but every client update is posted to mHandler so
 * it runs on the main thread. A receiver pauses sampling while the screen is off and reapplies
 * single settings when a settings-changed broadcast names them, and PanelAlphaController fades the
 * panel in on traffic and out after an idle timeout.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.controllers.DebugController;
import com.bririlia.networktrafficmonitor2pro.receiver.StartServiceReceiver;
import com.bririlia.networktrafficmonitor2pro.settings.FragmentAdvancedSettings;
import com.bririlia.networktrafficmonitor2pro.settings.SettingsActivity;
import com.bririlia.networktrafficmonitor2pro.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service whose running instance is published in the static sInstance, so other code in
 * the process can reach its public setters; sInstance is null before onCreate and after onDestroy.
 */
public class MonitorService extends Service {
    public static final String DEBUG_SUBTAG = "MonitorService";

    /**
     * Values of the SP_KEY_UI_MODE preference; initService builds a NotificationClient only for
     * UI_MODE_NOTIFICATION and treats any other value as the floating panel.
     */
    public final static int UI_MODE_FLOATING_PANEL = 0;
    public final static int UI_MODE_NOTIFICATION = 1;

    /**
     * Serves as both the id and the visible name of the channel created on Android O and later for
     * the foreground notification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notification service channel";

    /**
     * Created together with the service on the main thread, so runnables posted from Timer threads
     * run there; onDestroy empties its queue.
     */
    private Handler mHandler = new Handler();

    /**
     * mWindow is the root view added to WindowManager and mContainer the inner view whose alpha
     * fades and whose horizontal gravity picks the panel side; both come from mClient and the code
     * tolerates null for either.
     */
    private View mWindow;
    private View mContainer;

    /**
     * Intent of the latest onStartCommand; it can be null when the system recreates the sticky
     * service, which is why every extra read checks it first.
     */
    private Intent mLaunchIntent;
    private AbstractClient mClient;
    private TelephonyManager mTelephonyMgr;
    private ConnectivityManager mCM;
    private PhoneStateListener mPhoneStateListener;
    private BroadcastReceiver mConnReceiver;
    /**
     * Network type last reported by the PhoneStateListener and turned into a label for mobile
     * connections; it stays 0 until the first callback arrives.
     */
    private int mMobileDataNetworkType;
    /**
     * Reused by updatePanelPosition to receive the visible display frame, so repeated layout
     * passes do not allocate.
     */
    private Rect mRect = new Rect();
    /**
     * Lets a time-change broadcast restart sampling only while the screen is on.
     */
    private boolean mScreenOn = true;

    private PanelAlphaController mAlphaController;
    /**
     * Read from the DEMO_MODE launch extra; when set, byte counters are synthetic, the radio label
     * shows a preview string and the accessor list shows only this package.
     */
    private boolean mDemoMode;

    private static MonitorService sInstance;
    private ActivityManager mAM;
    /**
     * Owned by startRefresh, showNetworkAccessor and the top-package check; stopRefresh cancels
     * and nulls all three, and because a cancelled Timer cannot be scheduled again, each restart
     * creates new ones.
     */
    private Timer mRefreshTimer, mRefreshNetworkAccessorTimer, mRefreshTopPackageTimer;
    /**
     * Previous device-wide totals; 0 means no sample yet, and the first tick seeds them with its
     * own reading so it reports no traffic rather than the whole counter.
     */
    private long mLastTotalTxBytes;
    private long mLastTotalRxBytes;
    /**
     * Synthetic running totals that only grow, returned instead of TrafficStats values in demo
     * mode.
     */
    private long mLastFakeTotalRx;
    private long mLastFakeTotalTx;

    /**
     * Returns null whenever no service instance is alive, so callers must check the result.
     */
    public static MonitorService getInstance() {
        return sInstance;
    }

    /**
     * Registers the two broadcast receivers for the service's whole life; onDestroy unregisters
     * both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        DebugController.log(DEBUG_SUBTAG, "onCreate");

        sInstance = this;

        mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Screen on and off start and stop sampling, a time change restarts it, and the settings
        // action carries the name of one changed preference.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(ConfigController.INTENT_SETTING_CHANGED);
        registerReceiver(mMainReceiver, intentFilter);

        // Package add and change broadcasts carry a package: data URI, so the filter needs that
        // scheme to match at all.
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter2.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter2.addDataScheme("package");
        registerReceiver(mPackageAddedReceiver, intentFilter2);
    }

    /**
     * Each start rebuilds the foreground state and the alarm, but the client and timers are
     * created only on the first start after onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        DebugController.log(DEBUG_SUBTAG, "onStartCommand");

        // Kept so initService and onPurchaseStateChanged can read the panel style, opacity and
        // demo extras from it.
        mLaunchIntent = intent;

        // Does nothing once mClient exists, so repeated starts leave the running panel and timers
        // untouched.
        onPurchaseStateChanged(true);

        ConfigController.loadPreference(this, ConfigController.SP_KEY_FOREGROUND_SERVICE);
        boolean foreground = (Boolean) ConfigController.getPreference(this,
                ConfigController.SP_KEY_FOREGROUND_SERVICE);

        // From Android N on the stored choice is overridden and written back as true, so there the
        // service always runs in the foreground.
        if (!foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DebugController.log(DEBUG_SUBTAG, "force to use foreground");
            ConfigController.setPreference(this, ConfigController.SP_KEY_FOREGROUND_SERVICE, true);
            foreground = true;

        }

        // Sets an alarm - note this alarm will be lost if the phone 
        // Shuts down for whatever reason
        Intent startIntent = new Intent(ConfigController.INTENT_ALARM);
        // An explicit component makes only StartServiceReceiver receive the alarm broadcast.
        startIntent.setClassName(getPackageName(), StartServiceReceiver.class.getCanonicalName());
        // The same request code and intent are used on every start, so the PendingIntent matches
        // the earlier one and AlarmManager replaces the pending alarm instead of adding another;
        // the alarm always lies ten minutes after the latest start.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ConfigController.INTENT_ALARM_REQUEST_CODE, startIntent, 0);

        // Sets the timer
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From KitKat on plain set may be deferred or batched, so setExact is used there to fire
        // at the requested time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);

        setForegroundMonitoring(foreground);
        // START_STICKY asks the system to recreate the service after it is killed, usually passing
        // a null intent, which the null checks on mLaunchIntent handle.
        return START_STICKY;
    }

    /**
     * Tears down in a fixed order: publish no instance, detach the overlay, cancel timers, drop
     * queued runnables, then release every listener and receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugController.log(DEBUG_SUBTAG, "onDestroy");

        // Cleared first so getInstance stops handing out a service that is being torn down.
        sInstance = null;

        // clear floating panel if needed
        if (mWindow != null && mWindow.getParent() != null) {
            WindowManager windowManager = (WindowManager) getApplicationContext()
                    .getSystemService(WINDOW_SERVICE);
            // getParent is non-null only while the view is attached, which also covers an addView
            // that failed in initService.
            windowManager.removeView(mWindow);
        }

        // Timers are cancelled before the handler queue is emptied so the sampler stops feeding it
        // new runnables.
        stopRefresh();

        mHandler.removeCallbacksAndMessages(null);

        // The connectivity receiver and phone listener exist only while radio info is shown;
        // showRadioTech nulls them when it releases them, so these checks never release them
        // twice.
        if (mConnReceiver != null)
            unregisterReceiver(mConnReceiver);

        if (mPhoneStateListener != null)
            mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mMainReceiver != null)
            unregisterReceiver(mMainReceiver);

        if (mPackageAddedReceiver != null)
            unregisterReceiver(mPackageAddedReceiver);
    }

    /**
     * Started-only service; binding is not supported and returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the client, the alpha controller and the timers only while mClient is null. With
     * isNew the panel opacity comes from preferences; otherwise a PANEL_OPACITY extra in the
     * launch intent is used when present.
     */
    private void onPurchaseStateChanged(boolean isNew) {
        if (mClient == null) {
            ConfigController.loadPreference(this, null);
            
            initService();

            // Without a launch intent, as after a sticky restart, the demo flag keeps its previous
            // value.
            if (mLaunchIntent != null)
                mDemoMode = mLaunchIntent.getBooleanExtra("DEMO_MODE", false);

            // Only a client that supplies a container gets fading; otherwise mAlphaController
            // stays null and every use of it is skipped.
            if (mContainer != null) {
                int opacity;

                if(isNew || mLaunchIntent == null || !mLaunchIntent.hasExtra("PANEL_OPACITY"))
                    opacity = (int) ConfigController.getPreference(this,
                            ConfigController.SP_KEY_PANEL_OPACITY);
                else
                    opacity = mLaunchIntent.getIntExtra("PANEL_OPACITY", 7);

                // The constructor sets the container alpha to 0 and schedules a fade-in to opacity
                // in tenths, e.g. 7 fades to 0.7.
                mAlphaController = new PanelAlphaController(mContainer, opacity);

                // Auto-hide fades the panel out once the configured number of milliseconds passes
                // with no change in the device byte totals.
                if ((Boolean) ConfigController.getPreference(this,
                        ConfigController.SP_KEY_HIDE_BAR_IF_NO_TRAFFIC)) {
                    long duration = (Long) ConfigController.getPreference(this,
                            ConfigController.SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC);
                    mAlphaController.setAutoHideEnabled(true, duration);
                } else {
                    mAlphaController.setAutoHideEnabled(false, 0);
                }
            }

            // Started last so the first tick already finds the client and alpha controller in
            // place.
            startRefresh();
        } else {
            DebugController.log(DEBUG_SUBTAG, "ignore purchase state changed");
        }
    }

    /**
     * Builds the display client and, in panel mode, attaches its window as a non-focusable,
     * non-touchable overlay; it replaces any previous panel and must run on the main thread
     * because it adds views.
     */
    @SuppressLint({ "NewApi", "InlinedApi" })
    private void initService() {

        // A previous panel is detached before mClient is replaced, so this service never leaves
        // two overlays attached.
        WindowManager windowManager = (WindowManager) getApplicationContext()
                .getSystemService(WINDOW_SERVICE);
        if (mWindow != null && mWindow.getParent() != null) {
            windowManager.removeView(mWindow);
        }

        // Notification mode needs no overlay; panel mode first cancels a notification left over
        // from notification mode.
        if (UI_MODE_NOTIFICATION == (int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_UI_MODE)) {
            mClient = new NotificationClient(this);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ConfigController.NOTIFICATION_ID_NOTIFICATION_UI);

            try {
                // A PANEL_STYLE extra overrides the stored style; either value is a class name
                // that setPanelStyle instantiates by reflection.
                String styleName = mLaunchIntent != null
                        && mLaunchIntent.hasExtra("PANEL_STYLE") ? mLaunchIntent
                                .getStringExtra("PANEL_STYLE") : ConfigController
                                        .getPreference(this, ConfigController.SP_KEY_PANEL_STYLE).toString();
                setPanelStyle(styleName);
            } catch (Exception e) {
                e.printStackTrace();
                DebugController.log(DEBUG_SUBTAG, "can't instantiate panel style: " + e.getMessage());

                // Any failure, such as an unknown class name or a missing LayoutInflater
                // constructor, falls back to HistogramPanel so a client always exists after this
                // block.
                mClient = new HistogramPanel((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
            }
        }

        // These setters only post to mHandler; since initService runs on the main thread, the
        // posted updates run after it returns, when the window has already been added below.
        updateTxRxLabelPositionMode((int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_TX_RX_LABEL_POSITION_MODE));
        setTrafficBarsVisibility(!(Boolean) ConfigController.getPreference(this,
                ConfigController.SP_KEY_TEXT_ONLY));
        setupAdvancedSettings();

        // The client supplies the views; for a client without a window the overlay steps are
        // skipped and only the position check at the end runs.
        mWindow = mClient.getWindow();
        mContainer = mClient.getContainer();

        if (mWindow != null) {
            // Picks the window type by platform level: TYPE_APPLICATION_OVERLAY from O on, where
            // apps can no longer use the older overlay types, then TYPE_SYSTEM_OVERLAY, TYPE_TOAST
            // and TYPE_SYSTEM_ALERT for older releases. Every branch uses full width, content
            // height and flags that keep the window from taking focus or touches, so input reaches
            // the apps underneath.
            WindowManager.LayoutParams params = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
            }


            // From KitKat on the window is flagged translucent-status, and every layout pass calls
            // updatePanelPosition so the top padding follows the visible display frame.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                mWindow.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                updatePanelPosition();
                            }
                        });
            }

            // addView can throw, for example when overlay permission is missing; the method then
            // returns early, skipping the fullscreen listener and the final position update, and
            // mWindow stays assigned but unattached.
            try {

                windowManager.addView(mWindow, params);
            } catch (Exception e) {
                e.printStackTrace();

                return;
            }

            // Acts only when hide-in-fullscreen is enabled: any nonzero system UI visibility flag
            // hides the panel with GONE and 0 shows it again, with the change posted to the view's
            // queue.
            mWindow.getRootView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(final int visibility) {

                            if(!(boolean) ConfigController.getPreference(MonitorService.this,
                                    ConfigController.SP_KEY_HIDE_PANEL_FULLSCREEN)) {
                                return;
                            } else {
                                final boolean hidePanel = visibility != 0;

                                DebugController.log(DEBUG_SUBTAG, "vis="
                                        + visibility + ", " + (hidePanel ? "hide" : "show") + " panel");

                                mWindow.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        mWindow.setVisibility(hidePanel ? View.GONE : View.VISIBLE);
                                    }
                                });
                            }
                        }

                    });
        }

        // Also runs below KitKat, where no layout listener exists, and when there is no window, in
        // which case it returns at once.
        updatePanelPosition();
    }

    /**
     * Applies stored appearance settings to a freshly built client. The font is stored as an index
     * into FONT_FAMILY_ARR and colors as strings for Color.parseColor; on the first build
     * mAlphaController is still null, so the opacity call does nothing and the
     * PanelAlphaController constructor applies opacity instead.
     */
    private void setupAdvancedSettings() {
        setFontFamily(FragmentAdvancedSettings.FONT_FAMILY_ARR[(int) ConfigController.getPreference(
                this, ConfigController.SP_KEY_PANEL_FONT_FAMILY)]);

        setTextSize((int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_PANEL_FONT_SIZE));

        setPanelOpacity((int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_PANEL_OPACITY));

        setNumTrafficBars((int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_NUMBER_OF_BARS));

        setMonitorFilter((int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_MONITOR_MODE));

        setPanelBackgroundColor(Color.parseColor((String) ConfigController.getPreference(this,
                ConfigController.SP_KEY_PANEL_BG_COLOR)));

        setPanelForegroundColor(Color.parseColor((String) ConfigController.getPreference(this,
                ConfigController.SP_KEY_PANEL_FG_COLOR)));

        setTxColor(Color.parseColor((String) ConfigController.getPreference(this,
                ConfigController.SP_KEY_UPLOAD_BAR_COLOR)));

        setRxColor(Color.parseColor((String) ConfigController.getPreference(this,
                ConfigController.SP_KEY_DOWNLOAD_BAR_COLOR)));
    }

    /**
     * Restarts all periodic work: the rate sampler, the top-app check on releases before Lollipop,
     * the accessor timer and the radio listener as enabled, then records a usage-report timestamp
     * when due.
     */
    private void startRefresh() {
        // Called first so a repeated start, e.g. a screen-on after a time change, never leaves two
        // samplers running.
        stopRefresh();

        // Period rounded down to a multiple of 500 ms, e.g. 1700 becomes 1500; the same value is
        // the fixed rate and the divisor for per-second averages.
        final long PERIOD = ((long) ConfigController.getPreference(this,
                ConfigController.SP_KEY_CHECK_PERIOD_MILLI_SECOND) / 500) * 500;
        TimerTask timerTask = new TimerTask() {
            // Unit choice and unit strings are captured when the task is built, which is why a
            // unit-length setting change has to call startRefresh.
            private long lastGcTime = 0;
            private int unitLength = (int) ConfigController.getPreference(MonitorService.this,
                    ConfigController.SP_KEY_UNIT_LENGTH);
            private String unitLengthMB = getString(R.string.unit_length_mbyte);
            private String unitLengthKB = getString(R.string.unit_length_kbyte);
            private String unitLengthMb = getString(R.string.unit_length_mbit);
            private String unitLengthKb = getString(R.string.unit_length_kbit);
            private String unitLengthNA = getString(R.string.unit_length_na);
            @Override
            public void run() {
                // Runs on the Timer thread; counters are read and rates computed here, and only
                // the label work is posted to the main thread.
                final long curTotalTxBytes = getTotalTxBytes();

                // A zero baseline marks the first sample, which becomes its own baseline so the
                // first tick shows zero instead of the total since boot.
                if (mLastTotalTxBytes == 0) {
                    mLastTotalTxBytes = curTotalTxBytes;
                }
                final long curTotalRxBytes = getTotalRxBytes();
                if (mLastTotalRxBytes == 0) {
                    mLastTotalRxBytes = curTotalRxBytes;
                }

                // Bytes since the last tick and their per-second rate; with PERIOD 1500 a tx diff
                // of 3000 bytes gives 3000 / 1.5 = 2000 B/s.
                final long txDiff = curTotalTxBytes - mLastTotalTxBytes;
                final long rxDiff = curTotalRxBytes - mLastTotalRxBytes;
                final long txAvg = (long) (txDiff / (PERIOD / 1000F));
                final long rxAvg = (long) (rxDiff / (PERIOD / 1000F));

                if (mClient != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // When both rates are zero the values stay 0 and the unit strings
                            // null, and both labels take the not-available string below.
                            boolean zeroRx = rxAvg == 0;
                            boolean zeroTx = txAvg == 0;

                            float fTxAvg = 0, fRxAvg = 0;
                            String checkValue, txUnitLengthStr = null, rxUnitLengthStr = null;
                            // A unitLength outside 0 to 4 matches no branch and leaves both values
                            // at 0, which the label code also turns into the not-available string.
                            if (zeroRx == false || zeroTx == false) {
                                // 0: kB, 1: kbit, 2: MB, 3: Mbit, 4: automatic
                                if (unitLength == 0) {
                                    // Whole kilobytes, truncated: 2000 B/s gives 2 and 1999 B/s
                                    // gives 1.
                                    txUnitLengthStr = rxUnitLengthStr = unitLengthKB;
                                    fTxAvg = zeroTx ? 0 : (int) (txAvg / 1000);
                                    fRxAvg = zeroRx ? 0 : (int) (rxAvg / 1000);
                                } else if (unitLength == 1) {
                                    txUnitLengthStr = rxUnitLengthStr = unitLengthKb;
                                    // Kilobits are bytes times 8 over 1000, which equals bytes
                                    // over 125, truncated: 2000 B/s gives 16.
                                    fTxAvg = zeroTx ? 0 : (int) (txAvg / 125);
                                    fRxAvg = zeroRx ? 0 : (int) (rxAvg / 125);
                                } else if (unitLength == 3) {
                                    txUnitLengthStr = rxUnitLengthStr = unitLengthMb;
                                    // 1000 * 1000 / 8 = 125000 bytes make one megabit, and the
                                    // fraction is kept: 250000 B/s gives 2.0 and 312500 B/s gives
                                    // 2.5.
                                    fTxAvg = zeroTx ? 0 : txAvg / (float) (1000 * 1000 / 8);
                                    fRxAvg = zeroRx ? 0 : rxAvg / (float) (1000 * 1000 / 8);
                                } else if (unitLength == 2) {
                                    txUnitLengthStr = rxUnitLengthStr = unitLengthMB;
                                    // Megabytes as a fraction of 1,000,000 bytes, e.g. 2500000 B/s
                                    // gives 2.5.
                                    fTxAvg = zeroTx ? 0 : txAvg / (float) (1000 * 1000);
                                    fRxAvg = zeroRx ? 0 : rxAvg / (float) (1000 * 1000);
                                } else if (unitLength == 4) {
                                    // Automatic picks a unit per direction: above 1,000,000 B/s
                                    // megabytes with a fraction, above 1000 truncated whole
                                    // kilobytes, otherwise fractional kilobytes, e.g. 2500 B/s
                                    // gives 2 and 400 B/s gives 0.4.
                                    if (zeroTx == false) {
                                        if (txAvg > 1000 * 1000) {
                                            txUnitLengthStr = unitLengthMB;
                                            fTxAvg = txAvg / (float) (1000 * 1000);
                                        } else if (txAvg > 1000) {
                                            txUnitLengthStr = unitLengthKB;
                                            fTxAvg = (int) (txAvg / 1000);
                                        } else {
                                            txUnitLengthStr = unitLengthKB;
                                            fTxAvg = (float) txAvg / 1000;
                                        }
                                    }

                                    if (zeroRx == false) {
                                        if (rxAvg > 1000 * 1000) {
                                            rxUnitLengthStr = unitLengthMB;
                                            fRxAvg = rxAvg / (float) (1000 * 1000);
                                        } else if (rxAvg > 1000) {
                                            rxUnitLengthStr = unitLengthKB;
                                            fRxAvg = (int) (rxAvg / 1000);
                                        } else {
                                            rxUnitLengthStr = unitLengthKB;
                                            fRxAvg = (float) rxAvg / 1000;
                                        }
                                    }
                                }
                            }

                            if (zeroTx == false) {
                                // Integral values print without a decimal and others with one in
                                // the default locale, e.g. 16.0 gives 16 and 2.5 gives 2.5; a
                                // value that prints as 0 or 0.0, such as 0.04, shows the
                                // not-available string instead of a zero rate.
                                checkValue = fTxAvg != Math.ceil(fTxAvg) ? String.format(Locale.getDefault(),
                                        "%.1f", fTxAvg) : String.valueOf((int) fTxAvg);
                                if (! (("0".equals(checkValue)) || "0.0".equals(checkValue))) {
                                    mClient.setTxLabel(checkValue + txUnitLengthStr);
                                } else {
                                    mClient.setTxLabel(unitLengthNA);
                                }
                            } else {
                                mClient.setTxLabel(unitLengthNA);
                            }

                            if (zeroRx == false) {
                                checkValue = fRxAvg != Math.ceil(fRxAvg) ? String.format(Locale.getDefault(),
                                        "%.1f", fRxAvg) : String.valueOf((int) fRxAvg);
                                if (! (("0".equals(checkValue)) || "0.0".equals(checkValue))) {
                                    mClient.setRxLabel(checkValue + rxUnitLengthStr);
                                } else {
                                    mClient.setRxLabel(unitLengthNA);
                                }
                            } else {
                                mClient.setRxLabel(unitLengthNA);
                            }

                            // The raw byte diffs for the tick, not the per-second rates, are what
                            // the client receives here.
                            mClient.addTraffic(txDiff, rxDiff);
                        }
                    });
                }

                //Show panel if changed
                if ((mLastTotalTxBytes != curTotalTxBytes || mLastTotalRxBytes != curTotalRxBytes)
                        && mAlphaController != null) {
                    // Compared before the baselines move below; onTrafficChanged restarts the
                    // fade-in and the idle timeout, so the panel stays visible while bytes keep
                    // flowing.
                    mAlphaController.onTrafficChanged();
                }

                // The radio label is refreshed on the main thread every tick, in addition to
                // connectivity and phone-state callbacks.
                mHandler.post(mUpdateRadioTechnologyRunnable);

                // Baselines move only after the diff and the change test above have used the old
                // values.
                mLastTotalTxBytes = curTotalTxBytes;
                mLastTotalRxBytes = curTotalRxBytes;

                // System.gc runs at most once per GC_PERIOD on the monotonic elapsedRealtime
                // clock; the first tick only records the time, so the first collection comes one
                // period after sampling starts, and used memory before and after is logged.
                long curTime = SystemClock.elapsedRealtime();
                if (lastGcTime == 0 || curTime - ConfigController.GC_PERIOD > lastGcTime) {
                    if (lastGcTime != 0) {
                        Runtime runtime = Runtime.getRuntime();
                        long usedBeforeGc = runtime.totalMemory() - runtime.freeMemory();
                        System.gc();
                        DebugController.log(DEBUG_SUBTAG, "GC: before=" + usedBeforeGc + " after="
                                + (runtime.totalMemory() - runtime.freeMemory()));
                    }
                    lastGcTime = curTime;
                }
            }
        };
        mRefreshTimer = new Timer();
        // Fixed-rate scheduling from time 0 keeps ticks about PERIOD apart, which the per-second
        // division above assumes.
        mRefreshTimer.scheduleAtFixedRate(timerTask, 0, PERIOD);

        // From Lollipop on getRunningTasks no longer reports other apps' tasks, so the per-app
        // hide list is applied only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DebugController.log(DEBUG_SUBTAG, "android lollipop does not support to get foreground app");
        } else {
            // No timer is started when the hide list is empty.
            final HashSet<String> hidePanelAppSet = (HashSet<String>) ConfigController.getPreference(
                    this, ConfigController.SP_KEY_HIDE_PANEL_APP_LIST);
            if (!hidePanelAppSet.isEmpty()) {
                mRefreshTopPackageTimer = new Timer();

                // Every 3 seconds reads the top task's package; the panel changes only when its
                // state disagrees, i.e. it is visible while a listed app is on top or hidden while
                // an unlisted one is, and the change is posted to the view's queue.
                mRefreshTopPackageTimer.schedule(new TimerTask() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        DebugController.log(DEBUG_SUBTAG, "refresh top activity...");
                        if (mAM == null) {
                            mAM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        }

                        List<ActivityManager.RunningTaskInfo> list = mAM.getRunningTasks(1);
                        if (list != null && !list.isEmpty()) {
                            final String topPkgName = list.get(0).topActivity.getPackageName();
                            DebugController.log(DEBUG_SUBTAG, "top package is " + topPkgName);
                            final boolean shouldHidePanel = hidePanelAppSet.contains(topPkgName);
                            boolean panelCurrentlyVisible = mWindow.getVisibility() == View.VISIBLE;
                            if (panelCurrentlyVisible == shouldHidePanel) {
                                mWindow.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWindow.setVisibility(
                                                shouldHidePanel ? View.GONE : View.VISIBLE);
                                        DebugController.log(DEBUG_SUBTAG,
                                                shouldHidePanel ? "hide panel" : "show panel");
                                    }
                                });
                            }
                        }
                    }
                }, 0, 3 * 1000);
            }
        }

        // Forces a fade-in and a fresh idle timeout on every restart, e.g. when the screen turns
        // back on.
        if (mAlphaController != null) {
            mAlphaController.onTrafficChanged();
        }

        final long now = System.currentTimeMillis();
        final SharedPreferences preferences = getSharedPreferences("com.bririlia.networktrafficmonitor",
                Context.MODE_MULTI_PROCESS);
        // The accessor timer is rebuilt on every restart with empty state; the radio listener is
        // only switched on here, and switching it off happens through the settings receiver.
        showNetworkAccessor((Boolean) ConfigController.getPreference(this, ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON));

        if ((Boolean) ConfigController.getPreference(this,
                ConfigController.SP_KEY_ENABLE_NETWORK_TYPE)) {
            showRadioTech(true);
        }

        // Stores the current time when no timestamp exists, when more than REPORT_USAGE_TIMEOUT
        // has passed, or when the stored time lies in the future after a clock change; commit
        // writes synchronously.
        final long lastReportTime = preferences.getLong(ConfigController.SP_KEY_LAST_REPORT_USAGE_TIME_KEY, -1);
        if (lastReportTime == -1 || now - lastReportTime > ConfigController.REPORT_USAGE_TIMEOUT
                || now < lastReportTime) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(ConfigController.SP_KEY_LAST_REPORT_USAGE_TIME_KEY, now);
            editor.commit();
        }
    }

    /**
     * Null checks let it run before any timer exists, as on the first startRefresh; cancel stops
     * future runs but does not interrupt a task already running.
     */
    private void stopRefresh() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        mRefreshTimer = null;

        if (mRefreshNetworkAccessorTimer != null) {
            mRefreshNetworkAccessorTimer.cancel();
        }
        mRefreshNetworkAccessorTimer = null;

        if(mRefreshTopPackageTimer != null) {
            mRefreshTopPackageTimer.cancel();
        }
        mRefreshTopPackageTimer = null;
    }

    /**
     * A new or changed app may need to join the launchable-app list, and rebuilding the accessor
     * timer starts with no cached list, so it is read again.
     */
    private BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNetworkAccessor((Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON));
        }
    };

    /**
     * Runs on the main thread; screen off stops all sampling and screen on restarts it, so nothing
     * is counted or drawn while the screen is dark.
     */
    private BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Intent.ACTION_SCREEN_ON.equals(action)) {
                DebugController.log(DEBUG_SUBTAG, "start refreshing");

                mScreenOn = true;
                startRefresh();
            } else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                DebugController.log(DEBUG_SUBTAG, "screen off, stop refreshing");

                mScreenOn = false;
                stopRefresh();
            } else if(Intent.ACTION_TIME_CHANGED.equals(action)) {
                if(mScreenOn)
                    startRefresh();
            } else if(ConfigController.INTENT_SETTING_CHANGED.equals(action)) {
                // Settings changes name one preference in NAME and, for numeric settings, pass its
                // value as a string in VALUE; each branch reloads that key and reapplies only the
                // affected part, while period and unit changes need a full restart because the
                // sampler captured them.
                String settingName = intent.getStringExtra("NAME");

                DebugController.log(DEBUG_SUBTAG, "setting changed: " + settingName);

                ConfigController.loadPreference(context, settingName);

                if(ConfigController.SP_KEY_CHECK_PERIOD_MILLI_SECOND.equals(settingName)
                        || ConfigController.SP_KEY_UNIT_LENGTH.equals(settingName)) {
                    startRefresh();
                } else if(ConfigController.SP_KEY_ENABLE_NETWORK_TYPE.equals(settingName)) {

                    showRadioTech((Boolean) ConfigController.getPreference(context, settingName));
                } else if(ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON.equals(settingName)) {

                    showNetworkAccessor((Boolean) ConfigController.getPreference(context,
                            ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON));
                } else if(ConfigController.SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS.equals(settingName)) {
                    // A new maximum takes effect by rebuilding the accessor task, which reads
                    // maxSize once when it is created.
                    showNetworkAccessor((Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON));
                } else if(ConfigController.SP_KEY_TEXT_ONLY.equals(settingName)) {
                    setTrafficBarsVisibility(!(Boolean) ConfigController.getPreference(context, settingName));
                } else if(ConfigController.SP_KEY_HIDE_BAR_IF_NO_TRAFFIC.equals(settingName)
                        || ConfigController.SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC.equals(settingName)) {
                    // Re-arming with the new timeout first cancels any pending show or hide in the
                    // controller.
                    if ((Boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_HIDE_BAR_IF_NO_TRAFFIC)) {
                        long duration = (Long) ConfigController.getPreference(context, ConfigController.SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC);

                        if (mAlphaController != null) {
                            mAlphaController.setAutoHideEnabled(true, duration);
                        }
                    } else if (mAlphaController != null) {
                        mAlphaController.setAutoHideEnabled(false, 0);
                    }
                } else if(ConfigController.SP_KEY_PANEL_POSITION_MODE.equals(settingName)) {
                    updatePanelPosition();
                } else if(ConfigController.SP_KEY_TX_RX_LABEL_POSITION_MODE.equals(settingName)) {
                    updateTxRxLabelPositionMode((int) ConfigController.getPreference(
                            context, ConfigController.SP_KEY_TX_RX_LABEL_POSITION_MODE));
                } else if(ConfigController.SP_KEY_PANEL_FONT_FAMILY.equals(settingName)) {
                    // The index is checked against FONT_FAMILY_ARR; out-of-range or unparsable
                    // values are ignored.
                    Integer index = parseIntValue(intent);
                    if (index != null && index >= 0
                            && index < FragmentAdvancedSettings.FONT_FAMILY_ARR.length) {
                        setFontFamily(FragmentAdvancedSettings.FONT_FAMILY_ARR[index]);
                    }
                } else if(ConfigController.SP_KEY_PANEL_FONT_SIZE.equals(settingName)) {
                    Integer size = parseIntValue(intent);
                    if (size != null) {
                        setTextSize(size);
                    }
                } else if(ConfigController.SP_KEY_NUMBER_OF_BARS.equals(settingName)) {
                    // VALUE is the bar-count index, mapped to an actual count inside
                    // setNumTrafficBars.
                    Integer index = parseIntValue(intent);
                    if (index != null) {
                        setNumTrafficBars(index);
                    }
                } else if(ConfigController.SP_KEY_PANEL_OPACITY.equals(settingName)) {
                    Integer opacity = parseIntValue(intent);
                    if (opacity != null) {
                        setPanelOpacity(opacity);
                    }
                } else if(ConfigController.SP_KEY_PANEL_BG_COLOR.equals(settingName)) {
                    // Colors arrive here as decimal integer strings, while startup parses stored
                    // color strings with Color.parseColor.
                    Integer color = parseIntValue(intent);
                    if (color != null) {
                        setPanelBackgroundColor(color);
                    }
                } else if(ConfigController.SP_KEY_PANEL_FG_COLOR.equals(settingName)) {
                    Integer color = parseIntValue(intent);
                    if (color != null) {
                        setPanelForegroundColor(color);
                    }
                } else if(ConfigController.SP_KEY_DOWNLOAD_BAR_COLOR.equals(settingName)) {
                    Integer color = parseIntValue(intent);
                    if (color != null) {
                        setRxColor(color);
                    }
                } else if(ConfigController.SP_KEY_UPLOAD_BAR_COLOR.equals(settingName)) {
                    Integer color = parseIntValue(intent);
                    if (color != null) {
                        setTxColor(color);
                    }
                } else if(ConfigController.SP_KEY_MONITOR_MODE.equals(settingName)) {
                    Integer mode = parseIntValue(intent);
                    if (mode != null) {
                        setMonitorFilter(mode);
                    }
                } else if(ConfigController.SP_KEY_HIDE_PANEL_FULLSCREEN.equals(settingName)) {

                }
            }
        }
    };

    /**
     * Returns the VALUE extra as an int, or null when it is missing or not a number;
     * Integer.parseInt throws NumberFormatException for null as well, so one catch covers both,
     * e.g. 12 parses and a hex string like #fff gives null.
     */
    private static Integer parseIntValue(Intent intent) {
        String value = intent.getStringExtra("VALUE");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DebugController.log(DEBUG_SUBTAG, "invalid setting value: " + value);
            return null;
        }
    }

    /**
     * Enabling shows a minimum-priority notification that opens SettingsActivity and makes the
     * service foreground; on O and later the channel must exist first, and creating an existing
     * channel again has no effect. Disabling leaves the foreground state and removes that
     * notification.
     */
    private void setForegroundMonitoring(boolean enabled) {
        if (enabled) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this);
            builder.setContentTitle(getText(R.string.notification_foreground_monitoring_title))
            .setContentText(getText(R.string.notification_foreground_monitoring_text))
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
            .setShowWhen(false).setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(
                    PendingIntent.getActivity(this, 0, new Intent(this, SettingsActivity.class), 0));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);
                channel.setVibrationPattern(new long[] { 0 });
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            startForeground(ConfigController.NOTIFICATION_ID_FOREGROUND_SERVICE, builder.build());
        } else {
            stopForeground(true);
        }
    }

    /**
     * Fades mView between alpha 0 and the configured opacity using its own main-thread Handler;
     * each public call first drops pending runnables, so a stale hide cannot fire after new
     * traffic.
     */
    private class PanelAlphaController {
        private View mView;
        private Handler mHandler = new Handler();
        private boolean mEnabled;
        private long mTimeout;
        /**
         * Target alpha, kept within 0.1 to 1.0 by setOpacity.
         */
        private float mOpacity = 0F;

        /**
         * Animates from the container's current alpha, so a fade cut short continues from where it
         * stopped; skipped when the container is already at the target.
         */
        private Runnable mShowRunnable = new Runnable() {
            @Override
            public void run() {
                if(mContainer != null && mContainer.getAlpha() != mOpacity) {
                    DebugController.log(DEBUG_SUBTAG, "show panel animation");
                    ObjectAnimator.ofFloat(mView, "alpha", mContainer.getAlpha(), mOpacity)
                    .setDuration(ConfigController.ALPHA_ANIMATION_DURATION).start();
                    DebugController.log(DEBUG_SUBTAG,
                            "from " + mContainer.getAlpha() + " to " + mOpacity);
                }
            }
        };
        /**
         * Fades to fully transparent from whatever alpha the container has now.
         */
        private Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                DebugController.log(DEBUG_SUBTAG, "timeout: hide panel animation");
                ObjectAnimator.ofFloat(mView, "alpha", mContainer.getAlpha(), 0F)
                .setDuration(ConfigController.ALPHA_ANIMATION_DURATION).start();
            }
        };

        /**
         * Starts fully transparent and lets setOpacity schedule the first fade-in; opacity is
         * given in tenths.
         */
        public PanelAlphaController(View view, int opacity) {
            mView = view;
            mView.setAlpha(0F);
            setOpacity((float) opacity / 10);
        }

        /**
         * Clamps to 0.1 through 1.0, e.g. 0 gives 0.1 and 1.5 gives 1.0, so opacity alone never
         * makes the panel invisible; then shows the panel at the new level.
         */
        public void setOpacity(float opacity) {
            mOpacity = opacity > 1F ? 1F : opacity;
            mOpacity = mOpacity < 0.1F ? 0.1F : mOpacity;
            onTrafficChanged();
        }

        /**
         * Enabling only arms the hide timer, without a fade-in first; disabling shows the panel
         * and leaves no hide pending.
         */
        public void setAutoHideEnabled(boolean enabled, long timeout) {
            DebugController.log(DEBUG_SUBTAG, (enabled ? "enable" : "disable")
                    + " AutoHide: timeout=" + timeout);

            mHandler.removeCallbacksAndMessages(null);

            mEnabled = enabled;
            mTimeout = timeout;
            if (enabled) {
                scheduleTimeout(timeout);
            } else {
                onTrafficChanged();
            }
        }

        /**
         * Each traffic change restarts the idle window, so with a 3000 ms timeout and traffic
         * every second the panel never hides.
         */
        public void onTrafficChanged() {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(mShowRunnable);

            if (mEnabled) {
                scheduleTimeout(mTimeout);
            }
        }

        private void scheduleTimeout(long timeout) {
            mHandler.postDelayed(mHideRunnable, timeout);
        }

    }

    /**
     * Places the panel in a corner from SP_KEY_PANEL_POSITION_MODE: 0 top-left, 1 top-right, 2
     * bottom-left, any other value bottom-right. It also runs from the global layout listener, so
     * each step first checks whether anything actually changed.
     */
    @SuppressLint({ "RtlHardcoded", "InlinedApi" })
    public void updatePanelPosition() {
        if(mWindow == null) {
            return;
        }

        final int mode = (int) ConfigController.getPreference(this,
                ConfigController.SP_KEY_PANEL_POSITION_MODE);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // y stays -1 when the padding already matches, and skipping setPadding then avoids a
            // new layout pass that would call this method again; bottom modes want no top padding,
            // top modes want padding equal to the top of the visible display frame.
            int y = -1;
            if (mode >= 2) {
                if (mWindow.getPaddingTop() != 0) {
                    y = 0;
                }
            } else {
                mWindow.getWindowVisibleDisplayFrame(mRect);
                if (mWindow.getPaddingTop() != mRect.top) {
                    y = mRect.top;
                }
            }

            if(y != -1) {
                mWindow.setPadding(0, y, 0, 0);
            }
        }

        // Gravity is applied only once the container sits inside its parent layout.
        if(mContainer == null || mContainer.getParent() == null)
            return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
        int gravity = 0;

        if (mode == 0) {
            gravity = Gravity.LEFT | Gravity.TOP;
        } else if (1 == mode) {
            gravity = Gravity.RIGHT | Gravity.TOP;
        } else if (2 == mode) {
            gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else {
            gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }

        // The corner is split over two LayoutParams, so OR-ing their gravities gives the current
        // corner; when it already matches, no window update is made.
        int mask = params.gravity | ((LayoutParams) mWindow.getLayoutParams()).gravity;
        if (mask == gravity) {
            return;
        }

        // the container keeps the horizontal part, the window the vertical part
        params.gravity = gravity & ~Gravity.TOP & ~Gravity.BOTTOM;

        WindowManager windowManager = (WindowManager) getApplicationContext()
                .getSystemService(WINDOW_SERVICE);

        // Same window type per platform level and same flags as in initService, so
        // updateViewLayout keeps the window's type and touch behavior and only gravity changes.
        WindowManager.LayoutParams wParams = null;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wParams = 
                    new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            wParams = 
                    new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wParams = 
                    new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
        } else {
            wParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        
        }

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        // For mode 3, RIGHT|BOTTOM is 0x55: the container keeps 0x55 without the TOP and BOTTOM
        // bits, i.e. RIGHT 0x05, and the window keeps 0x55 without the LEFT and RIGHT bits, i.e.
        // BOTTOM 0x50.
        wParams.gravity = gravity & ~Gravity.LEFT
                & ~Gravity.RIGHT;

        // The window moves first; the client is told the new mode afterwards on the main thread.
        windowManager.updateViewLayout(mWindow, wParams);
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.onPositionModeChanged(mode);
                }
            });
        }
    }

    /**
     * Loads the named class and calls its public constructor taking a LayoutInflater; every
     * reflection failure, and a ClassCastException when the class is no AbstractClient, reaches
     * initService, which falls back to HistogramPanel.
     */
    private void setPanelStyle(String clsName) throws ClassNotFoundException, NoSuchMethodException,
    InstantiationException, IllegalAccessException, IllegalArgumentException,
    InvocationTargetException {
        DebugController.log(DEBUG_SUBTAG, "set panel style: " + clsName);
        Class<?> cls = Class.forName(clsName);
        mClient = (AbstractClient) cls
                .getConstructor(new Class[] { LayoutInflater.class })
                .newInstance(new Object[] { getSystemService(LAYOUT_INFLATER_SERVICE) });
    }

    /**
     * Held in a field so the sampler posts the same instance every tick instead of allocating a
     * new one.
     */
    private Runnable mUpdateRadioTechnologyRunnable = new Runnable() {
        @Override
        public void run() {
            updateRadioTechnology();
        }
    };

    /**
     * These public setters post their work to mHandler so client views are touched only on the
     * main thread, do nothing while no client exists, and capture the value at call time.
     */
    public void setMonitorFilter(final int mode) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setMonitorFilter(mode);
                }
            });
        }
    }

    /**
     * Unlike the other setters this runs synchronously and converts tenths, e.g. 5 gives 0.5; it
     * does nothing while there is no alpha controller.
     */
    public void setPanelOpacity(int opacity) {
        if(mAlphaController != null)
            mAlphaController.setOpacity(opacity / 10F);
    }

    public void setFontFamily(final String familyName) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setFontFamily(familyName);
                }
            });
        }
    }

    public void setTextSize(final int sizeSp) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setTextSize(sizeSp);
                }
            });
        }
    }

    public void setRxColor(final int color) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setRxColor(color);
                }
            });
        }
    }

    public void setPanelBackgroundColor(final int color) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setBackgroundColor(color);
                }
            });
        }
    }

    public void setPanelForegroundColor(final int color) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setForegroundColor(color);
                }
            });
        }
    }

    public void setTxColor(final int color) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setTxColor(color);
                }
            });
        }
    }

    /**
     * Maps index 0, 1, 2 to 50, 100, 200 bars; any other index throws inside the runnable, where
     * the catch logs it and leaves the client unchanged.
     */
    public void setNumTrafficBars(final int idx) {
        if (mClient != null) {
            final int[] arr = new int[] { 50, 100, 200 };
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mClient.setNumTrafficBars(arr[idx]);
                    } catch (RuntimeException e) {
                        DebugController.log(DEBUG_SUBTAG, "wrong arr index for setting number of traffic bars: " + idx);
                    }
                }
            });
        }
    }

    /**
     * Turning on registers the phone listener, which records the mobile network type, and a
     * connectivity receiver, unregistering any earlier receiver first so repeated calls leave one;
     * turning off releases both and nulls them, which onDestroy relies on.
     */
    public void showRadioTech(final boolean fShow) {
        if (fShow) {
            if (mPhoneStateListener == null) {
                mPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onDataConnectionStateChanged(int state, int networkType) {
                        mMobileDataNetworkType = networkType;
                        updateRadioTechnology();
                    }
                };
            }
            mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
            mConnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        updateRadioTechnology();
                    }
                }
            };
            registerReceiver(mConnReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            if (mPhoneStateListener != null) {
                mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
                mConnReceiver = null;
            }
        }

        // In either case the client's radio label visibility and text are updated together on the
        // main thread.
        if (mClient != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mClient.setRadioTechVisibility(fShow);
                    updateRadioTechnology();
                }
            });
        }
    }

    /**
     * No connected-or-connecting network shows the no-network string and hides both rate labels; a
     * mobile network shows the type from the phone listener; other types show the Wi-Fi SSID when
     * SP_KEY_WIFI_SSID is set, true by default, otherwise the type name.
     */
    private void updateRadioTechnology() {
        if (mClient == null) {
            return;
        }

        NetworkInfo networkInfo = mCM != null ? mCM.getActiveNetworkInfo() : null;
        boolean hasTraffic = false;
        if (networkInfo == null || networkInfo.isConnectedOrConnecting() == false) {
            mClient.setRadioTech(getString(R.string.no_available_network));
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mClient.setRadioTech(Utils.toNetworkTypeName(mMobileDataNetworkType));
            } else {
                SharedPreferences preferences = getSharedPreferences("com.bririlia.networktrafficmonitor2pro",
                        Context.MODE_MULTI_PROCESS);
                if (preferences.getBoolean(ConfigController.SP_KEY_WIFI_SSID, true)) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                        // SSIDs from WifiInfo usually come wrapped in double quotes, which are
                        // removed for display.
                        mClient.setRadioTech(wifiInfo.getSSID().replace("\"", ""));
                    } else {
                        mClient.setRadioTech(networkInfo.getTypeName());
                    }
                } else {
                    mClient.setRadioTech(networkInfo.getTypeName());
                }
            }
            hasTraffic = true;
        }

        // Demo mode overrides whatever label was computed and keeps the rate labels visible.
        if (mDemoMode) {
            mClient.setRadioTech(getString(R.string.preview));
            hasTraffic = true;
        }
        mClient.setTxLabelVisibility(hasTraffic);
        mClient.setRxLabelVisibility(hasTraffic);

        // With no network the accessor icons are cleared as well.
        if (hasTraffic == false) {
            mClient.onNetworkAccessorChanged(null);
        }
    }

    /**
     * Rebuilds the per-app accessor sampler from scratch on each call: cancels the running one,
     * clears the icons when disabled, and when enabled schedules a task with empty state that
     * ranks apps by new traffic since its previous run.
     */
    public void showNetworkAccessor(final boolean visible) {
        DebugController.log(DEBUG_SUBTAG, "update network accessor: " + (visible ? "enabled" : "disabled"));
        if(mRefreshNetworkAccessorTimer != null) {
            mRefreshNetworkAccessorTimer.cancel();
            mRefreshNetworkAccessorTimer = null;
        }

        if(!visible && mClient != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mClient.onNetworkAccessorChanged(null);
                }
            });
        }

        if (visible) {
            final int maxSize = (int) ConfigController.getPreference(getApplicationContext(),
                    ConfigController.SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS);

            mRefreshNetworkAccessorTimer = new Timer();
            mRefreshNetworkAccessorTimer.schedule(new TimerTask() {
                // State lives inside the task so each rebuild starts fresh: mUsageAmountMap keeps
                // each package's last cumulative usage in kilobytes and mLastOverallSum the device
                // total seen at the last scan.
                private HashMap<String, Long> mUsageAmountMap = new HashMap<>();
                private ArrayList<ApplicationInfo> mPackageList;
                private long mLastOverallSum;

                @Override
                public void run() {
                    if(mPackageList == null)
                        mPackageList = getPackageList();

                    // While the map is still empty every app's whole usage would count as new, so
                    // such a pass only records baselines and returns without publishing.
                    boolean isEmptyBefore = mUsageAmountMap.isEmpty();

                    final ArrayList<String> networkAccessors = new ArrayList<>();
                    ArrayList<Long> usageAmount = new ArrayList<>();

                    // Skips the per-app scan when the device total has not moved; networkAccessors
                    // then stays empty and, once baselines exist, that empty list is published and
                    // clears the icons.
                    long currentSum = getTotalTxBytes() + getTotalRxBytes();
                    if(currentSum != mLastOverallSum) {
                        if(mPackageList != null && mPackageList.size() > 0) {
                            NetworkStatsManager statsManager = null;
                            ArrayList<NetworkStats.Bucket> bucketListWifi = null;
                            ArrayList<NetworkStats.Bucket> bucketListMobile = null;

                            int count = mPackageList.size();
                            // From N on, per-app counts come from NetworkStatsManager summaries
                            // from time 0 to now: one bucket list for Wi-Fi and, only with
                            // READ_PHONE_STATE, one for mobile, since that query needs the
                            // subscriber id; a failure leaves the lists partly or wholly empty.
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                statsManager = (NetworkStatsManager) MonitorService.this.getBaseContext()
                                        .getSystemService(NETWORK_STATS_SERVICE);
                                NetworkStats summaryStats;
                                NetworkStats.Bucket wifi = null;
                                NetworkStats.Bucket mobile = null;
                                bucketListWifi = new ArrayList<>();
                                bucketListMobile = new ArrayList<>();
                                try {
                                    summaryStats = statsManager.querySummary(ConnectivityManager.TYPE_WIFI,
                                            null, 0L, System.currentTimeMillis());
                                    if(summaryStats != null) {
                                        while (summaryStats.hasNextBucket()) {
                                            wifi = new NetworkStats.Bucket();
                                            summaryStats.getNextBucket(wifi);
                                            bucketListWifi.add(wifi);
                                        }
                                        summaryStats.close();
                                    }

                                    if(ContextCompat.checkSelfPermission(MonitorService.this,
                                            Manifest.permission.READ_PHONE_STATE)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        summaryStats = statsManager.querySummary(ConnectivityManager.TYPE_MOBILE,
                                                mTelephonyMgr.getSubscriberId(), 0L, System.currentTimeMillis());
                                        if(summaryStats != null) {
                                            while (summaryStats.hasNextBucket()) {
                                                mobile = new NetworkStats.Bucket();
                                                summaryStats.getNextBucket(mobile);
                                                bucketListMobile.add(mobile);
                                            }
                                            summaryStats.close();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Usage is in whole kilobytes, summed over every matching bucket on N
                            // and later or taken from TrafficStats per uid before N; e.g. buckets
                            // of 1500 and 2600 bytes give 1 + 2 = 3.
                            for(int i = 0 ; i < count; ++i) {
                                ApplicationInfo appInfo = mPackageList.get(i);

                                long txBytes = 0, rxBytes = 0;
                                long usage = 0;
                                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    for (NetworkStats.Bucket bucket : bucketListWifi) {
                                        if (bucket.getUid() == appInfo.uid) {
                                            txBytes = bucket.getTxBytes();
                                            rxBytes = bucket.getRxBytes();
                                            usage += (txBytes + rxBytes) / 1000;
                                        }
                                    }
                                    for (NetworkStats.Bucket bucket : bucketListMobile) {
                                        if (bucket.getUid() == appInfo.uid) {
                                            txBytes = bucket.getTxBytes();
                                            rxBytes = bucket.getRxBytes();
                                            usage += (txBytes + rxBytes) / 1000;
                                        }
                                    }
                                } else {
                                    txBytes = TrafficStats.getUidTxBytes(appInfo.uid);
                                    rxBytes = TrafficStats.getUidRxBytes(appInfo.uid);
                                    usage = (txBytes + rxBytes) / 1000;
                                }

                                if(usage > 0L) {

                                    // Only growth since the last recorded value counts; a package
                                    // seen for the first time uses 0 as its previous value.
                                    Long lastUsageAmount = mUsageAmountMap.get(appInfo.packageName);
                                    if(lastUsageAmount == null)
                                        lastUsageAmount = 0L;

                                    long diffUsageAmount = usage - lastUsageAmount;
                                    if(diffUsageAmount > 0) {
                                        mUsageAmountMap.put(appInfo.packageName, usage);

                                        // keep the list sorted by descending usage, at most maxSize entries
                                        int arrIdx = -1;
                                        if (usageAmount.isEmpty()) {
                                            arrIdx = 0;
                                        } else {
                                            // Walks from the smallest entry upward while the new
                                            // diff is larger. With maxSize 3 and [50, 20], diff 30
                                            // lands at index 1 giving [50, 30, 20] and diff 10 is
                                            // appended; with a full [50, 30, 20], diff 10 is
                                            // dropped while diff 60 goes to the front, making four
                                            // entries until the trim below.
                                            for (int x = usageAmount.size() - 1; x >= 0; x--) {
                                                if (diffUsageAmount > usageAmount.get(x)) {
                                                    arrIdx = x;
                                                } else {
                                                    if(usageAmount.size() < maxSize) {
                                                        arrIdx = x + 1;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        if(arrIdx != -1) {
                                            usageAmount.add(arrIdx, diffUsageAmount);
                                            networkAccessors.add(arrIdx, appInfo.packageName);
                                        }
                                    }
                                }
                            }
                        }
                        // Stored only after a scan, so the next run compares against the total
                        // this scan used.
                        mLastOverallSum = currentSum;
                    } else {
                        DebugController.log(DEBUG_SUBTAG, "no overall traffic change");
                    }

                    // Demo mode shows just this app and publishes even on the first run.
                    if(mDemoMode) {
                        networkAccessors.clear();
                        networkAccessors.add(getPackageName());
                    } else if(isEmptyBefore) {
                        return;
                    }

                    // Trims the tail, the smallest entries, down to maxSize, e.g. five entries
                    // with maxSize 3 lose the last two.
                    for(int i = networkAccessors.size() - maxSize; i > 0; --i) {
                        networkAccessors.remove(networkAccessors.size() - 1);
                    }

                    if(mClient != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the main thread, so a run that finishes after
                                // showNetworkAccessor has cleared the timer does not bring the
                                // icons back.
                                if (mRefreshNetworkAccessorTimer != null) {
                                    mClient.onNetworkAccessorChanged(networkAccessors);
                                }
                            }
                        });
                    }
                }

                // Built once per task and cached in mPackageList, so an app installed later joins
                // only when the package receiver rebuilds the task.
                private ArrayList<ApplicationInfo> getPackageList() {
                    if(mPackageList == null) {
                        DebugController.log(DEBUG_SUBTAG, "update package list...");
                        mPackageList = new ArrayList<>();

                        PackageManager pm = MonitorService.this.getPackageManager();
                        List<ApplicationInfo> packageList = pm.getInstalledApplications(0);
                        if(packageList != null) {
                            for (ApplicationInfo info : packageList) {
                                // only launchable apps outside the system uid range
                                if (info.uid >= 10000) {
                                    Intent launchIntent = pm.getLaunchIntentForPackage(info.packageName);
                                    if(launchIntent != null) {
                                        mPackageList.add(info);
                                    }
                                }
                            }
                        }
                    }
                    return mPackageList;
                }
            }, 0, ConfigController.REFRESH_NETWORK_ACCESSOR_PERIOD);
        }
    }

    public void setTrafficBarsVisibility(final boolean enabled) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mClient.setTrafficBarsVisibility(enabled);
                }
            });
        }
    }

    public void updateTxRxLabelPositionMode(final int mode) {
        if (mClient != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mClient.setTxRxLabelPositionMode(mode);
                }
            });
        }
    }

    /**
     * Public route to the controller's auto-hide; ignored while the client has no container.
     */
    public void setAutoHideEnabled(boolean enabled, long timeout) {
        if(mAlphaController != null) {
            mAlphaController.setAutoHideEnabled(enabled, timeout);
        }
    }

    /**
     * In demo mode each call adds a random amount below 250000 bytes and returns the new total;
     * the accessor task calls it as well, so those calls also advance the total the rate sampler
     * reads.
     */
    public long getTotalTxBytes() {
        if(mDemoMode) {
            // 0 ~ 250
            mLastFakeTotalTx += (long) (Math.random() * 250 * 1000);
            return mLastFakeTotalTx;
        } else {
            // Device-wide transmitted bytes since boot from TrafficStats.
            return TrafficStats.getTotalTxBytes();
        }
    }

    /**
     * Same as the transmit counter, but each demo-mode call adds a random amount below 500000
     * bytes, so the fake download rate runs about twice the upload rate.
     */
    public long getTotalRxBytes() {
        if(mDemoMode) {
            // 0 ~ 500
            mLastFakeTotalRx += (long) (Math.random() * 500 * 1000);
            return mLastFakeTotalRx;
        } else {
            return TrafficStats.getTotalRxBytes();
        }
    }
}
