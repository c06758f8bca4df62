/*
 * Tests MonitorService, its floating panel and its notification under Robolectric. setUp clears
 * cached settings and the stats table, picks UI mode 0 (the overlay panel), a connected Wi-Fi
 * network and unchanged traffic totals. Tests store settings with set, start services with start
 * and make traffic by raising the TrafficStats totals. They read back overlay windows or the
 * notification with id 3. Settings changed while a service runs are announced with a
 * SETTING_CHANGED broadcast through send. Sampling happens on real threads that post to the main
 * looper, so await mixes real sleeps with fake-clock advances. tearDown destroys every service
 * still in the list.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.OtherApps;
import com.bririlia.networktrafficmonitor2pro.ShadowNetworkStatsManager;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.receiver.StartServiceReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MonitorService with its panel and notification clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowNetworkStats.class })
public class MonitorServiceTest {
    // The service reads the NAME extra as the setting key. VALUE is optional, and send leaves it
    // out when the new value was already stored with set.
    private static final String SETTING_CHANGED = "com.bririlia.networktrafficmonitor2pro.setting_changed";
    // txPeakDrawn compares paint colours to this value exactly, so a chart must draw its upload
    // shape in this colour.
    private static final int DARK_TX = Color.parseColor("#00ff00");

    private Application app;
    // tearDown destroys every controller in this list. Tests that destroy a service early remove
    // its controller first so it is not destroyed twice.
    private final List<ServiceController<MonitorService>> services = new ArrayList<>();
    // Running totals fed to ShadowTrafficStats. traffic() only adds to them, so each sample sees
    // the bytes added since the last one.
    private int tx = 1000000, rx = 2000000;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        ShadowNetworkStatsManager.reset();
        app = RuntimeEnvironment.getApplication();
        set("UI_MODE", 0);
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        traffic(0, 0);
    }

    @After
    public void tearDown() {
        for (ServiceController<MonitorService> c : services) {
            c.destroy();
        }
    }

    @Test
    public void panelOfEachStyleShowsSpeedAndFeedsChart() {
        String[] styles = { HistogramPanel.class.getName(), AreaChartPanel.class.getName(),
                OverlayAreaChartPanel.class.getName() };
        set("TEXT_ONLY", false);
        for (String style : styles) {
            set("PANEL_STYLE", style);
            start(new Intent());
        }
        List<View> panels = panels();
        assertEquals(3, panels.size());
        for (View p : panels) {
            await(p, R.id.panel_tx_label, "n/a");
        }
        traffic(2500, 0);
        for (View p : panels) {
            await(p, R.id.panel_tx_label, "2kB/s");
            assertEquals("n/a", text(p, R.id.panel_rx_label));
        }
        for (int i = 0; i < 3; i++) {
            // After the sample, the largest kept value is that upload, so each chart style must
            // draw it up to its top edge.
            assertTrue(styles[i], txPeakDrawn(panels.get(i).findViewById(R.id.panel_bars)));
        }
        // Destroying the first service must also remove its overlay window from the window
        // manager.
        services.remove(0).destroy();
        assertFalse(panels().contains(panels.get(0)));
    }

    /** Draws the chart and tells whether an upload shape reaches the chart's top edge. */
    private static boolean txPeakDrawn(View bars) {
        // Robolectric's legacy canvas records draw calls rather than pixels, so this scans the
        // recorded rects and paths.
        Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
        bars.draw(canvas);
        ShadowLegacyCanvas c = Shadow.extract(canvas);
        for (int i = 0; i < c.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent e = c.getDrawnRect(i);
            // A bar chart's tallest bar is a rect starting at y 0 with positive height.
            if (e.paint.getColor() == DARK_TX && e.top == 0 && e.bottom > 0) {
                return true;
            }
        }
        for (int i = 0; i < c.getPathPaintHistoryCount(); i++) {
            if (c.getDrawnPathPaint(i).getColor() == DARK_TX) {
                // Area charts draw paths, so a path in the upload colour with a point at y 0
                // reaches the top.
                for (ShadowPath.Point pt : ((ShadowLegacyPath) Shadow.extract(c.getDrawnPath(i))).getPoints()) {
                    if (pt.getY() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void speedLabelsFollowUnitLength() {
        // a long period: samples happen only when UNIT_LENGTH restarts the sampling
        set("CHECK_PERIOD_MILLI_SECOND", 60000L);
        start(new Intent());
        View p = panel();
        await(p, R.id.panel_tx_label, "n/a");
        // {unit, tx B/s, rx B/s} -> labels
        Object[][] cases = {
                { 0, 2500, 999, "2kB/s", "n/a" },
                { 1, 1000, 250, "8kbit/s", "2kbit/s" },
                { 2, 2340000, 3000000, "2.3MB/s", "3MB/s" },
                { 3, 250000, 50000, "2Mbit/s", "0.4Mbit/s" },
                { 4, 1500000, 500, "1.5MB/s", "0.5kB/s" },
                { 4, 2500, 40, "2kB/s", "n/a" },
                { 4, 0, 0, "n/a", "n/a" } };
        // Each row reads {unit, upload B/s, download B/s, upload label, download label}. Unit 1
        // multiplies by 8, so 1000 B/s gives 8000 bit/s and "8kbit/s". Unit 3 turns 250000 B/s
        // into 2000000 bit/s, "2Mbit/s", and 50000 B/s into "0.4Mbit/s". Unit 4 picks kB/s or MB/s
        // per value: 1500000 gives "1.5MB/s" and 500 gives "0.5kB/s". Rates below those shown,
        // such as 40 or 999 B/s in kB units, give "n/a".
        for (Object[] c : cases) {
            set("UNIT_LENGTH", c[0]);
            // The bytes added are the rate times 60, e.g. 2500 × 60 = 150000, so spread over the
            // 60-second period they give the row's B/s.
            traffic((Integer) c[1] * 60, (Integer) c[2] * 60);
            send("UNIT_LENGTH", null);
            await(p, R.id.panel_tx_label, (String) c[3]);
            await(p, R.id.panel_rx_label, (String) c[4]);
        }
    }

    @Test
    public void radioTechLabelShowsNetwork() {
        // With no active network, the radio tech label reads "No network" and the speed labels are
        // hidden.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start(new Intent());
        View p = panel();
        assertEquals("No network", text(p, R.id.panel_radio_tech));
        assertEquals(View.GONE, p.findViewById(R.id.panel_tx_label).getVisibility());

        // mobile network, type from the service's phone state listener
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // getListener returns the phone state listener the service registered. Calling it directly
        // plays a data connection change with the given network type.
        shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        idle();
        assertEquals("LTE", text(p, R.id.panel_radio_tech));
        assertEquals(View.VISIBLE, p.findViewById(R.id.panel_tx_label).getVisibility());
        shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_HSPAP);
        idle();
        assertEquals("HSPA+", text(p, R.id.panel_radio_tech));

        // Wi-Fi shows the SSID without quotes, or the type name with WIFI_SSID off
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(wifi)).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The connectivity broadcast is what makes the running panel pick up the new Wi-Fi network
        // and its SSID.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("HomeNet", text(p, R.id.panel_radio_tech));
        set("WIFI_SSID", false);
        services.remove(0).destroy();
        start(new Intent());
        // "WIFI" here is the type name that network() wrote into the NetworkInfo.
        assertEquals("WIFI", text(panel(), R.id.panel_radio_tech));

        // demo mode says so even without a network
        services.remove(0).destroy();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // With the DEMO_MODE extra, the label reads "Preview" and the speed labels stay visible
        // even with no network.
        start(new Intent().putExtra("DEMO_MODE", true));
        assertEquals("Preview", text(panel(), R.id.panel_radio_tech));
        assertEquals(View.VISIBLE, panel().findViewById(R.id.panel_tx_label).getVisibility());
    }

    @Test
    public void producerIconsRankAppsWhoseUsageGrew() throws Exception {
        // Each app starts at the usage given here. Between samples, b.big grows by 300000, c.mid
        // by 200000 and a.small by 50000, while d.same does not grow. e.nolaunch grows by 900000
        // but has no launcher activity. f.system grows by 900000 but runs as uid 1000, the system
        // uid. Only the two largest growths, big and then mid, are expected to take the two icon
        // slots.
        install("a.small", 10101, true, 100000);
        Drawable big = install("b.big", 10102, true, 100000);
        Drawable mid = install("c.mid", 10103, true, 100000);
        install("d.same", 10104, true, 100000);
        install("e.nolaunch", 10105, false, 0);
        install("f.system", 1000, true, 0);
        start(new Intent());
        View p = panel();
        // default MAX_TRAFFIC_PRODUCER_ICONS is 2
        usage(10101, 150000);
        usage(10102, 400000);
        usage(10103, 300000);
        usage(10105, 900000);
        usage(1000, 900000);
        traffic(5000, 5000);
        // The wait is real time, up to 7 s, for a sample that sees the grown usage to fill the
        // first slot.
        await(() -> shows(p, R.id.panel_network_accessor_1, big), 7000);
        assertTrue(shows(p, R.id.panel_network_accessor_2, mid));
        assertEquals(View.GONE, p.findViewById(R.id.panel_network_accessor_3).getVisibility());
    }

    private static boolean shows(View panel, int id, Drawable icon) {
        ViewSwitcher slot = panel.findViewById(id);
        // The drawable is compared by identity. OtherApps returns the same instance the package
        // manager serves, so a match shows the icon came from that app.
        return slot.getVisibility() == View.VISIBLE && ((ImageView) slot.getCurrentView()).getDrawable() == icon;
    }

    private Drawable install(String pkg, int uid, boolean launchable, long usage) {
        Drawable icon = OtherApps.install(app, pkg, null, uid, launchable);
        usage(uid, usage);
        return icon;
    }

    private static void usage(int uid, long bytes) {
        // Usage is split evenly between upload and download and recorded under Wi-Fi, the network
        // setUp made active.
        ShadowNetworkStatsManager.setUsage(ConnectivityManager.TYPE_WIFI, uid, bytes / 2, bytes / 2);
    }

    @Test
    public void panelPositionOpacityAndAutoHide() {
        set("PANEL_POSITION_MODE", 3);
        set("PANEL_OPACITY", 5);
        set("HIDE_BAR_IF_NO_TRAFFIC", true);
        set("DURATION_HIDE_AFTER_NO_TRAFFIC", 1000L);
        // Position mode 3 puts the container at the right and the window at the bottom.
        // PANEL_OPACITY 5 gives alpha 0.5, while settingChangesApplyToRunningPanel sets 0 and
        // expects 0.1.
        start(new Intent());
        View p = panel();
        View container = p.findViewById(R.id.container);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) p.getLayoutParams()).gravity);
        advance(400);
        assertEquals(0.5f, container.getAlpha(), 0.001f);
        // After 1000 ms more of looper time with no new traffic, the auto-hide setting takes the
        // alpha to 0.
        advance(1000);
        assertEquals(0f, container.getAlpha(), 0.001f);
        traffic(3000, 3000);
        // New traffic must be sampled on the real-time threads before the panel's alpha is set
        // back to 0.5, hence await and not advance.
        await(() -> container.getAlpha() == 0.5f, 2500);
    }

    @Test
    public void notificationModePostsLabelsArrowsAndThemeColours() {
        set("UI_MODE", 1);
        set("NOTIFICATION_THEME", 0);
        set("TX_RX_LABEL_POSITION_MODE", 1);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(wifi)).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // UI mode 1 shows speeds only in the notification, so no overlay is added. Theme 0 expects
        // a #80ffffff background and #444444 title text. Label position mode 1 puts the upload
        // speed in the right label.
        start(new Intent());
        assertTrue(panels().isEmpty());
        await(() -> notificationView() != null, 1500);
        traffic(2500, 0);
        await(() -> "2kB/s".equals(text(notificationView(), R.id.panel_right_label)), 2500);
        View v = notificationView();
        assertEquals("n/a", text(v, R.id.panel_left_label));
        assertEquals("HomeNet", text(v, R.id.panel_radio_tech));
        assertNotNull(((ImageView) v.findViewById(R.id.panel_left_arrow)).getDrawable());
        assertNotNull(((ImageView) v.findViewById(R.id.panel_right_arrow)).getDrawable());
        assertEquals(Color.parseColor("#80ffffff"), background(v.findViewById(R.id.notification_style_container)));
        assertEquals(Color.parseColor("#444444"),
                ((TextView) v.findViewById(R.id.notification_style_title)).getCurrentTextColor());
        // With only upload traffic, the small icon is the upload icon resource.
        assertEquals(R.drawable.notification_icon_tx, notification().getSmallIcon().getResId());

        // theme 2 takes the panel colours; demo mode names this app as the producer
        services.remove(0).destroy();
        set("NOTIFICATION_THEME", 2);
        set("PANEL_BG_COLOR", "#123456");
        set("PANEL_FG_COLOR", "#abcdef");
        // an icon that is not a bitmap is rendered over the whole bitmap made for it
        final Rect drawn = new Rect();
        ((LruCache<?, ?>) ReflectionHelpers.getStaticField(IconCache.class, "sIconCache")).evictAll();
        // The drawable has a 4 × 4 intrinsic size and records the bounds it is drawn with. The
        // check after the start expects it to be drawn over the whole 4 × 4 bitmap.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.RED) {
            @Override
            public int getIntrinsicWidth() {
                return 4;
            }

            @Override
            public int getIntrinsicHeight() {
                return 4;
            }

            @Override
            public void draw(Canvas canvas) {
                drawn.set(getBounds());
            }
        });
        // In demo mode this app is the only producer shown: slot 1 is visible and slot 2 is gone.
        // Theme 2 takes its background and text colours from PANEL_BG_COLOR and PANEL_FG_COLOR.
        start(new Intent().putExtra("DEMO_MODE", true));
        await(() -> notificationView().findViewById(R.id.notification_style_network_accessor_1)
                .getVisibility() == View.VISIBLE, 2500);
        v = notificationView();
        assertNotNull(((ImageView) v.findViewById(R.id.notification_style_network_accessor_1)).getDrawable());
        assertEquals(View.GONE, v.findViewById(R.id.notification_style_network_accessor_2).getVisibility());
        assertEquals(new Rect(0, 0, 4, 4), drawn);
        assertEquals(Color.parseColor("#123456"), background(v.findViewById(R.id.notification_style_container)));
        assertEquals(Color.parseColor("#abcdef"),
                ((TextView) v.findViewById(R.id.panel_left_label)).getCurrentTextColor());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    private View notificationView() {
        Notification n = notification();
        // Each call applies the latest posted RemoteViews into fresh views, so the values read are
        // never stale. Null means nothing is posted yet.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void settingChangesApplyToRunningPanel() {
        set("FLOATING_PANEL_THEME", 2);
        // Each step below stores a setting and broadcasts its name. The running panel must change
        // without a restart.
        start(new Intent());
        View p = panel();
        View container = p.findViewById(R.id.container);
        TextView txLabel = p.findViewById(R.id.panel_tx_label);
        assertEquals(View.GONE, p.findViewById(R.id.panel_bars).getVisibility());

        set("TEXT_ONLY", false);
        send("TEXT_ONLY", null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.panel_bars).getVisibility());
        set("ENABLE_NETWORK_TYPE", false);
        send("ENABLE_NETWORK_TYPE", null);
        assertEquals(View.GONE, p.findViewById(R.id.panel_radio_tech).getVisibility());
        set("TX_RX_LABEL_POSITION_MODE", 1);
        send("TX_RX_LABEL_POSITION_MODE", null);
        // Label position mode 1 chains the rx label after the tx arrow and the rx arrow after the
        // rx label. getRule returns 0 for an unset rule, so the rx arrow has no RIGHT_OF.
        assertEquals(R.id.panel_rx_label, rightOf(p, R.id.panel_tx_arrow));
        assertEquals(R.id.panel_rx_arrow, rightOf(p, R.id.panel_rx_label));
        assertEquals(0, rightOf(p, R.id.panel_rx_arrow));
        set("PANEL_POSITION_MODE", 1);
        send("PANEL_POSITION_MODE", null);
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) p.getLayoutParams()).gravity);

        int bg = Color.parseColor("#123456");
        // Colours travel as decimal int strings. The unparsable second value must leave the
        // earlier background in place.
        send("PANEL_BG_COLOR", String.valueOf(bg));
        send("PANEL_BG_COLOR", "not a number");
        assertEquals(bg, background(container));
        int fg = Color.parseColor("#abcdef");
        send("PANEL_FG_COLOR", String.valueOf(fg));
        assertEquals(fg, txLabel.getCurrentTextColor());
        send("UPLOAD_BAR_COLOR", String.valueOf(Color.BLUE));
        send("DOWNLOAD_BAR_COLOR", String.valueOf(Color.RED));
        HistogramPanel.Panel bars = p.findViewById(R.id.panel_bars);
        assertEquals(Color.BLUE, bars.getTxBarColor());
        assertEquals(Color.RED, bars.getRxBarColor());
        // Font size is given in points, so 9 is compared with 9 pt converted to pixels for this
        // display.
        send("PANEL_FONT_SIZE", "9");
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 9, app.getResources().getDisplayMetrics()),
                txLabel.getTextSize(), 0.01f);
        send("PANEL_FONT_FAMILY", "1");
        // Family 99 must be ignored, leaving family 1, sans-serif-light.
        send("PANEL_FONT_FAMILY", "99");
        assertEquals("sans-serif-light",
                ((ShadowLegacyTypeface) Shadow.extract(txLabel.getTypeface())).getFontDescription().getFamilyName());
        send("PANEL_OPACITY", "0");
        advance(400);
        // Opacity 0 gives a floor of 0.1, not a fully transparent panel.
        assertEquals(0.1f, container.getAlpha(), 0.001f);
    }

    private static int rightOf(View panel, int id) {
        return ((RelativeLayout.LayoutParams) panel.findViewById(id).getLayoutParams()).getRule(RelativeLayout.RIGHT_OF);
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void screenOffStopsSamplingAndOnOrTimeChangeRestarts() throws Exception {
        start(new Intent());
        View p = panel();
        await(p, R.id.panel_tx_label, "n/a");
        // With the screen off, a time change must not restart sampling, so the 5000 bytes added
        // next are not shown.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        traffic(5000, 0);
        // The panel still reads "n/a" after 1.2 s of real time, so no sample ran while the screen
        // was off.
        Thread.sleep(1200);
        idle();
        assertEquals("n/a", text(p, R.id.panel_tx_label));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on restarts sampling and the new sample picks up the 5000 bytes.
        await(p, R.id.panel_tx_label, "5kB/s");
        // a restart samples at once; the running timer would sample only a period later
        traffic(7000, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The 500 ms limit is short enough that only a sample taken at once on the time change can
        // pass.
        await(() -> "7kB/s".equals(text(p, R.id.panel_tx_label)), 500);
    }

    @Test
    public void startRunsInForegroundAndSetsRestartAlarm() {
        set("FOREGROUND_SERVICE", false);
        // FOREGROUND_SERVICE is stored as false first, yet the service runs in the foreground with
        // notification id 1. It also writes true both to ConfigController's cache and to the
        // stored file.
        MonitorService service = start(new Intent());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(true, ConfigController.getPreference(app, "FOREGROUND_SERVICE"));
        assertTrue(app.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_PRIVATE)
                .getBoolean("FOREGROUND_SERVICE", false));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long inTen = Calendar.getInstance().getTimeInMillis() + 10 * 60 * 1000;
        // The restart alarm should fire about 10 minutes ahead, with one minute of tolerance for
        // run time.
        assertTrue(Math.abs(alarm.triggerAtTime - inTen) < 60 * 1000);
        // The alarm fires a broadcast with the alarm action to StartServiceReceiver, which then
        // starts the service again.
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.bririlia.networktrafficmonitor2pro.alarm", fired.getAction());
        assertEquals(StartServiceReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void fullscreenFlagsHidePanelOnlyWhenEnabled() {
        set("HIDE_PANEL_FULLSCREEN", true);
        start(new Intent());
        View p = panel();
        // The flags are dispatched to the panel's root view. With HIDE_PANEL_FULLSCREEN on,
        // fullscreen hides the panel and clearing the flags shows it again.
        p.getRootView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        idle();
        assertEquals(View.GONE, p.getVisibility());
        p.getRootView().dispatchSystemUiVisibilityChanged(0);
        idle();
        assertEquals(View.VISIBLE, p.getVisibility());
        set("HIDE_PANEL_FULLSCREEN", false);
        // The setting is changed with no broadcast or restart, so the panel must read
        // HIDE_PANEL_FULLSCREEN each time the flags change.
        p.getRootView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        idle();
        assertEquals(View.VISIBLE, p.getVisibility());
    }

    // ----- helpers -----

    private void set(String key, Object value) {
        ConfigController.setPreference(app, key, value);
    }

    private MonitorService start(Intent intent) {
        // The intent is pointed at MonitorService, and the controller is kept for tearDown. idle
        // runs the work the start posted, so the panel or notification exists on return.
        intent.setClass(app, MonitorService.class);
        ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class, intent).create()
                .startCommand(0, 1);
        services.add(c);
        idle();
        return c.get();
    }

    private void send(String name, String value) {
        Intent i = new Intent(SETTING_CHANGED).putExtra("NAME", name);
        // Without a VALUE extra, the service gets only the setting name, the value having been
        // stored already with set.
        if (value != null) {
            i.putExtra("VALUE", value);
        }
        app.sendBroadcast(i);
        idle();
    }

    private void traffic(int moreTx, int moreRx) {
        tx += moreTx;
        rx += moreRx;
        // The shadow holds device totals, and each sample reads the difference from the last
        // totals.
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // mTypeName is set by reflection because NetworkInfo has no public setter for it.
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    private List<View> panels() {
        List<View> result = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews()) {
            // Overlay windows are the panels. Dialogs and other windows are left out.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                result.add(v);
            }
        }
        return result;
    }

    private View panel() {
        List<View> all = panels();
        // These tests treat the last overlay in the window list as the panel of the most recently
        // started service.
        return all.get(all.size() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        // idleFor moves Robolectric's clock forward and runs main-looper tasks that come due,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the sampling threads run (real time) and the main looper catch up until cond holds. */
    private static void await(BooleanSupplier cond, long timeoutMs) {
        // The timeout is measured in real time because the sampling threads run on the real clock.
        // Each round both advances the fake clock and sleeps for real, so posted tasks and the
        // sampling threads can each make progress.
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            advance(10);
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void await(View root, int id, String expected) {
        try {
            await(() -> expected.equals(text(root, id)), 2500);
        } catch (AssertionError e) {
            // On timeout the check is repeated as assertEquals, so the failure shows the expected
            // and actual text instead of "timed out".
            assertEquals(expected, text(root, id));
        }
    }
}
