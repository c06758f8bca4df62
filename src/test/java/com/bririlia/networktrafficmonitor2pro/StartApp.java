/*
 * Runs the app from its start under Robolectric and prints the visible text of each window. The
 * steps run in a fixed order. First it grants permissions and prepares the stats shadow. Then it
 * opens the activity from the package's launch intent and takes the last service that activity
 * asked to start. It drives that service through create and startCommand, and lets four seconds of
 * real time and main-looper work pass. Finally it walks the window manager's views and the posted
 * notification. Activity and service classes are looked up by name from the intents, so the test
 * names none of them.
 */
package com.bririlia.networktrafficmonitor2pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, with Robolectric as its host: opens the launcher activity that the manifest
 * names, runs the service that screen starts for a few sampling periods, and prints what the
 * settings screen and the panel or notification show. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowNetworkStats.class })
public class StartApp {

    // The test asserts nothing and fails only if a step throws. For example, if the activity
    // starts no service, started stays null and reading its component throws NullPointerException.
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // normal permissions are granted at install time
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.GET_TASKS,
                Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE);

        // This runs before the service exists, so its first stats query finds an empty table and a
        // registered stats service.
        ShadowNetworkStatsManager.reset();
        // the package manager knows each installed app's icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));

        // getLaunchIntentForPackage resolves the activity with MAIN and LAUNCHER filters from the
        // manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Intent started = null;
        // Drains every start the activity requested and keeps only the last one, which is the one
        // built below.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started = i;
        }
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Service service = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1).get();
        // Each round sleeps one real second so the service's background sampling can run. It then
        // runs the tasks those threads posted to the main looper, so the views show the new values
        // before they are printed.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== settings screen: " + activity.getClass().getSimpleName());
        // The activity's decor view is printed as the settings screen and overlay windows are
        // printed as the floating panel. Any other window is printed as a dialog.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            if (window == activity.getWindow().getDecorView()) {
                print(window, "  ");
            } else if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("== floating panel");
                print(window, "  ");
            } else {
                System.out.println("== dialog");
                print(window, "  ");
            }
        }
        // The service posts its notification under id 3, the same id MonitorServiceTest reads.
        // Null means notification mode was not active.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3);
        if (notification != null) {
            System.out.println("== notification");
            // contentView is a RemoteViews; apply inflates it into real views under a throwaway
            // FrameLayout so print can walk them.
            print(notification.contentView.apply(app, new FrameLayout(app)), "  ");
        }
        // Calls onDestroy directly so the service's own teardown runs before the test method
        // returns.
        service.onDestroy();
    }

    // Walks the tree depth first and prints each non-empty TextView. An invisible view is skipped
    // together with all its children.
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewPager) {
            // only the page in view
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View page = ((ViewGroup) view).getChildAt(i);
                // The page whose left edge equals the pager's horizontal scroll offset is the one
                // on screen. The other pages are laid out beside it and are not printed.
                if (page.getLeft() == view.getScrollX()) {
                    print(page, indent);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
