/*
 * Checks the manifest receiver's start rules for MonitorService. One test sends each listed action
 * as a real broadcast and reads the service start it produced. It then calls onReceive with a
 * recording context to see that a foreground start is requested. The other test shows that a
 * non-interactive screen, or monitoring switched off in the stored file, gives no start. setUp
 * drops ConfigController's cached preferences so each test starts from freshly loaded settings.
 */
package com.bririlia.networktrafficmonitor2pro.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The manifest's receiver starts MonitorService on boot, unlock, update and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class StartServiceReceiverTest {

    /**
     * The last entry is the app's own alarm action, the one MonitorServiceTest finds in the
     * restart alarm.
     */
    private static final String[] ACTIONS = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
            Intent.ACTION_MY_PACKAGE_REPLACED, "com.bririlia.networktrafficmonitor2pro.alarm"};

    private Application app;

    @Before
    public void setUp() {
        // Without clearing this static cache, preferences loaded in an earlier test would carry
        // over into this one.
        ReflectionHelpers.setStaticField(ConfigController.class, "sSharedPreference", null);
        app = RuntimeEnvironment.getApplication();
    }

    private void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * idle delivers the broadcast to manifest receivers. The next started service is then popped,
     * or null if there is none. Each call uses up one recorded start, so a leftover start would
     * shift later results.
     */
    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachManifestActionStartsMonitorService_inTheForeground() {
        // The screen must be interactive, because with the screen off no action starts anything
        // (see the second test).
        screen(true);
        for (String action : ACTIONS) {
            Intent started = broadcast(action);
            assertNotNull(action, started);
            assertEquals(action, MonitorService.class.getName(), started.getComponent().getClassName());
        }

        // from O on the start must be a foreground start
        final List<Intent> foregroundStarts = new ArrayList<>();
        // Overrides only startForegroundService, recording the intent without starting anything.
        // It returns the component so the call looks like it succeeded.
        Context probe = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                foregroundStarts.add(service);
                return service.getComponent();
            }
        };
        new StartServiceReceiver().onReceive(probe, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, foregroundStarts.size());
        // The direct onReceive went through the probe, so the application records no new start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOffOrMonitoringOff_startsNothing() {
        screen(false);
        assertNull(broadcast(Intent.ACTION_USER_PRESENT));

        // monitoring switched off in the stored settings while the in-memory value still says on
        screen(true);
        // This read loads ConfigController's cache with true. The raw write below then changes
        // only the stored file. Since nothing starts afterwards, the receiver's decision follows
        // the stored value.
        assertEquals(true, ConfigController.getPreference(app, "ENABLE_MONITORING"));
        app.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_PRIVATE)
                .edit().putBoolean("ENABLE_MONITORING", false).commit();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
