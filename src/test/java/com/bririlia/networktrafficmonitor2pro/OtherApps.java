package com.bririlia.networktrafficmonitor2pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.shadows.ShadowPackageManager;

/** Installs other apps into Robolectric's package manager, as a device has them. */
public final class OtherApps {

    /** Installs pkg under uid with the label and an icon of its own, launchable if asked; returns the icon. */
    public static Drawable install(Application app, String pkg, String label, int uid, boolean launchable) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
        Drawable icon = new ColorDrawable(uid);
        spm.setApplicationIcon(pkg, icon);
        return icon;
    }
}
