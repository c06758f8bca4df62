/*
 * Lists every app with a launcher intent except this one, each with an icon, label and check box.
 * The checked package names are saved as the hide-panel set through ConfigController. Labels and
 * initial check states are read once into a cache in list order, which the click handler and
 * getView index by row position. Leaving the screen restarts MonitorService when monitoring is
 * enabled, so a running service starts afresh after the set may have changed.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;
import com.bririlia.networktrafficmonitor2pro.controllers.ConfigController;
import com.bririlia.networktrafficmonitor2pro.service.MonitorService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HidePanelAppListActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_panel_app_list);
        // The row layout and text view id passed here are not used for drawing, since getView
        // inflates its own item layout.
        ApplicationInfoAdapter adapter = new ApplicationInfoAdapter(this, R.layout.hide_panel_app_list,
                R.id.package_name, getPackageList(this));

        ListView view = findViewById(android.R.id.list);
        view.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping and then starting makes a running service start again rather than carry on as
        // it was.
        if ((boolean) ConfigController.getPreference(this, ConfigController.SP_KEY_ENABLE_MONITORING)) {
            Intent monitorService = new Intent(this, MonitorService.class);
            stopService(monitorService);
            startService(monitorService);
        }
    }

    /**
     * Keeps apps with a launcher intent, leaving out this app by its package name. An exception
     * for one package is logged, and only that package is dropped.
     */
    private ArrayList<ApplicationInfo> getPackageList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        ArrayList<ApplicationInfo> appList = new ArrayList<>();
        if (packageList != null) {
            for (ApplicationInfo appInfo : packageList) {

                try {
                    if (pm.getLaunchIntentForPackage(appInfo.packageName) != null) {
                        if (! context.getApplicationContext().getPackageName().equals(appInfo.packageName)) {
                            appList.add(appInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return appList;
    }

    class ApplicationInfoAdapter extends ArrayAdapter<ApplicationInfo> {

        private LayoutInflater mInflater;
        private PackageManager mPM;
        /**
         * Holds one entry per app, in the same order as the adapter's list, so a row position
         * indexes both.
         */
        private ArrayList<AppInfoCacheEntry> mAppInfoCache;

        class AppInfoCacheEntry {
            String pkgName;
            String label;
            boolean isChecked;
        }

        class ViewHolder {
            int position;
            TextView pkgName;
            CheckBox chkBox;
            ImageView logo;
        }

        public ApplicationInfoAdapter(Context context, int rid, int fid, ArrayList<ApplicationInfo> apps) {
            super(context, rid, fid, apps);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPM = context.getPackageManager();
            mAppInfoCache = new ArrayList<>(apps.size());

            AppInfoCacheEntry entry;
            // The saved set is read once here; an entry starts checked when its package is in the
            // set.
            HashSet<String> list = (HashSet<String>) ConfigController.getPreference(context, ConfigController.SP_KEY_HIDE_PANEL_APP_LIST);
            for (ApplicationInfo appInfo : apps) {
                entry = new AppInfoCacheEntry();
                entry.pkgName = appInfo.packageName;
                entry.label = mPM.getApplicationLabel(appInfo).toString();
                entry.isChecked = list.contains(appInfo.packageName);
                mAppInfoCache.add(entry);
            }
        }

        private View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set in getView links the tapped row to its holder, whose position is
                // refreshed on every bind.
                ViewHolder holder = (ViewHolder) v.getTag();
                AppInfoCacheEntry entry = mAppInfoCache.get(holder.position);
                String pkgName = entry.pkgName;
                entry.isChecked = !entry.isChecked;
                holder.chkBox.setChecked(entry.isChecked);

                // Edits a copy of the saved set and writes the whole set back, leaving the set
                // returned by getPreference unchanged.
                HashSet<String> list = new HashSet<>(
                        (HashSet<String>) ConfigController.getPreference(HidePanelAppListActivity.this, ConfigController.SP_KEY_HIDE_PANEL_APP_LIST));
                if (entry.isChecked) {
                                    list.add(pkgName);
                } else {
                                    list.remove(pkgName);
                }
                ConfigController.setPreference(getContext(), ConfigController.SP_KEY_HIDE_PANEL_APP_LIST, list);
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row gets its holder and the shared click listener once; recycled rows keep
            // both and are only rebound.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.hide_panel_app_list_item, parent, false);
                holder = new ViewHolder();
                holder.chkBox = (CheckBox) convertView.findViewById(R.id.chkBox);
                holder.pkgName = (TextView) convertView.findViewById(R.id.package_name);
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                convertView.setTag(holder);

                convertView.setOnClickListener(mItemClickListener);
            }
            AppInfoCacheEntry entry = mAppInfoCache.get(position);
            holder = (ViewHolder) convertView.getTag();
            // Recycled views move between rows, so the position the click listener reads is
            // updated on each bind.
            holder.position = position;

            holder.pkgName.setText(entry.label);

            try {
                holder.logo.setImageDrawable(mPM.getApplicationIcon(entry.pkgName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package can no longer be found, the bundled logo drawable is shown
                // instead.
                holder.logo.setImageResource(R.drawable.logo);
            }

            holder.chkBox.setChecked(entry.isChecked);
            return convertView;
        }
    }
}
