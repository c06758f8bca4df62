/*
 * Starts the MonitorService when this receiver gets a broadcast, but only if the screen is
 * interactive and the stored enable-monitoring preference is true. Otherwise it returns without
 * doing anything.
 */
package com.bririlia.networktrafficmonitor2pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.controllers.DebugController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;

public class StartServiceReceiver extends BroadcastReceiver {

    /**
     * Debug-tag
     */
    public static final String DEBUG_TAG = "START";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive() exists from API 20. Older devices fall back to the deprecated
        // isScreenOn(), which gives the same answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            //noinspection deprecation
            isScreenOn = pm.isScreenOn();
        }
        // only start the service while the screen is on
        if (!isScreenOn) {
            return;
        }
        // The preference is loaded before it is read. The cast then unboxes the returned Object,
        // so a non-Boolean value throws ClassCastException and a null throws NullPointerException.
        ConfigController.loadPreference(context, ConfigController.SP_KEY_ENABLE_MONITORING);
        boolean enableMonitoring = (boolean) ConfigController.getPreference(context, ConfigController.SP_KEY_ENABLE_MONITORING);

        if (enableMonitoring) {
            DebugController.log(DEBUG_TAG, "start on unlock or pkg replaced");
            // From Android O on, a background app must start the service with
            // startForegroundService. The service then has to call startForeground() soon after,
            // or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, MonitorService.class);
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(new Intent(context, MonitorService.class));
            }
        }
    }
}
