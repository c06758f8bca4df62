/*
 * Looks up application icons by package name through PackageManager and keeps the five most
 * recently used in a process-wide LRU cache.
 */
package com.bririlia.networktrafficmonitor2pro.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

public class IconCache {
    private static final LruCache<String, Drawable> sIconCache = new LruCache<String, Drawable>(5);

    public static Drawable getIcon(Context context, String packageName) {
        Drawable icon = sIconCache.get(packageName);
        // A miss goes to PackageManager; a package that is not installed yields null and is not
        // cached, so it is looked up again on each call.
        if (icon == null) {
            PackageManager pm = context.getPackageManager();
            try {
                icon = pm.getApplicationIcon(packageName);
                sIconCache.put(packageName, icon);
            } catch (PackageManager.NameNotFoundException e) {
                // application not found
                e.printStackTrace();
            }
        }
        return icon;
    }
}
