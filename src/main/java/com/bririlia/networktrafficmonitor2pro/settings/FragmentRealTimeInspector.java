/*
 * Shows, once a second, which launchable apps sent and received data since the previous pass, with
 * the largest change first. A Runnable on a background HandlerThread reads per-uid byte totals,
 * from TrafficStats or, on Android N and later, from NetworkStatsManager summaries over Wi-Fi and
 * mobile. It compares them with baselines kept in mTrafficMap, which only that thread touches.
 * Apps whose upload and download both grew are copied into a fresh list, which is posted to the
 * main-thread Handler for the RecyclerView adapter. onCreateView must run first, since it builds
 * the thread, handlers and package list that startRefresh, stopRefresh and the Runnable use.
 */
package com.bririlia.networktrafficmonitor2pro.settings;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.networktrafficmonitor2pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FragmentRealTimeInspector extends Fragment {

    /**
     * Delay in milliseconds between passes, and also before the first pass after startRefresh.
     */
    private static final long REFRESH_FREQUENCY = 1000;
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;
    private Handler mHandler;
    /**
     * Written on the main thread by startRefresh and stopRefresh and read by the background
     * Runnable, both to cut a pass short and to decide whether to post the next one.
     */
    private boolean mStarted;
    /**
     * Keyed by package name, this holds the totals seen on the last pass, in units of 1000 bytes.
     * A package's first pass only stores a baseline, so it can show up from its second pass on.
     */
    private HashMap<String, TrafficInfo> mTrafficMap = new HashMap<>();
    /**
     * Launchable non-system apps, filled once per view by getPackageList; the Runnable iterates it
     * on every pass.
     */
    private ArrayList<ApplicationInfo> mPackageList;

    private RecyclerView mList;
    private Adapter mAdapter;
    private View mNoTraffic;
    private PackageManager mPackageManager;
    private TelephonyManager mTelephonyMgr;
    private NetworkStatsManager mNetStatManager;

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending Runnable stops polling while the fragment is not visible. A pass
        // already running stops at its next app because mStarted is now false.
        stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first onCreateView, startRefresh is called a second time here; its
        // removeCallbacks keeps only one pass pending.
        startRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts a new thread for each view, so the old view's thread ends here.
        mHandlerThread.quit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_real_time_inspector, container, false);
        mNoTraffic = rootView.findViewById(R.id.no_traffic);
        mList = rootView.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mList.setLayoutManager(layoutManager);
        mAdapter = new Adapter();
        mList.setAdapter(mAdapter);

        mPackageManager = getContext().getPackageManager();
        mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // mBackgroundHandler runs mRefreshRunnable on this looper thread, off the caller's thread.
        // mHandler is bound to the calling thread's looper and is used by refreshUI.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
        mHandler = new Handler();

        // The package list must exist before the first pass, or every pass posts an empty list.
        getPackageList();
        startRefresh();

        return rootView;
    }

    /**
     * Without READ_PHONE_STATE nothing is scheduled and mStarted keeps its value, so no list is
     * ever shown. Removing any pending pass first keeps repeated calls from queuing two passes.
     */
    private void startRefresh() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mStarted = true;
        mBackgroundHandler.removeCallbacks(mRefreshRunnable);
        mBackgroundHandler.postDelayed(mRefreshRunnable, REFRESH_FREQUENCY);
    }

    private void stopRefresh() {
        mStarted = false;
        mBackgroundHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * One pass of the polling loop, run on the background thread. It reschedules itself at the end
     * as long as mStarted stays true.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = getContext();
            // The fragment may be detached when a late pass runs. Returning here also ends the
            // loop, since nothing is re-posted.
            if (context == null) {
                return;
            }

            ArrayList<TrafficInfo> dataSet = new ArrayList<>();

            if (mPackageList != null && mPackageList.size() > 0) {
                // Picks out this subscriber's mobile stats in the querySummary call below.
                String subId = mTelephonyMgr.getSubscriberId();
                long endTime = System.currentTimeMillis();
                ArrayList<NetworkStats.Bucket> mobileBuckets = null;
                ArrayList<NetworkStats.Bucket> wifiBuckets = null;
                boolean queryFailed = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NetworkStatsManager netStatManager = (NetworkStatsManager) getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                    wifiBuckets = new ArrayList<>();
                    mobileBuckets = new ArrayList<>();
                    try {
                        // querySummary from time 0 to now yields cumulative totals split into
                        // buckets per uid and other keys. Every bucket is kept so each app's total
                        // can be summed below.
                        NetworkStats wifiStats = netStatManager.querySummary(ConnectivityManager.TYPE_WIFI, null, 0, endTime);
                        if (wifiStats != null) {
                            while (wifiStats.hasNextBucket()) {
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                wifiStats.getNextBucket(bucket);
                                wifiBuckets.add(bucket);
                            }

                            wifiStats.close();
                        }

                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            NetworkStats mobileStats = netStatManager.querySummary(ConnectivityManager.TYPE_MOBILE, subId, 0, endTime);
                            if (mobileStats != null) {
                                while (mobileStats.hasNextBucket()) {
                                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                    mobileStats.getNextBucket(bucket);
                                    mobileBuckets.add(bucket);
                                }
                                mobileStats.close();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        queryFailed = true;
                    }
                }

                for (ApplicationInfo appInfo : mPackageList) {
                    if (!mStarted || queryFailed) {
                        // Interrupt on pause. A pass whose stats query failed is skipped, so the
                        // baselines keep their totals.
                        break;
                    }

                    // Fallback totals for older releases, in units of 1000 bytes by integer
                    // division; for example, 2,499,999 bytes gives 2499.
                    long rx = TrafficStats.getUidRxBytes(appInfo.uid) / 1000;
                    long tx = TrafficStats.getUidTxBytes(appInfo.uid) / 1000;
                    long amount = rx + tx;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mNetStatManager == null) {
                            mNetStatManager = (NetworkStatsManager) getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                        }
                        long rxTraffic = 0;
                        long txTraffic = 0;

                        // A uid can appear in several buckets, so all of its Wi-Fi and mobile
                        // buckets are summed before dividing by 1000.
                        for (NetworkStats.Bucket bucket : wifiBuckets) {
                            if (bucket.getUid() == appInfo.uid) {
                                rxTraffic += bucket.getRxBytes();
                                txTraffic += bucket.getTxBytes();
                            }
                        }

                        for (NetworkStats.Bucket bucket : mobileBuckets) {
                            if (bucket.getUid() == appInfo.uid) {
                                rxTraffic += bucket.getRxBytes();
                                txTraffic += bucket.getTxBytes();
                            }
                        }
                        // amount is divided after summing, so it can be one larger than tx + rx.
                        // For example, 1500 + 1500 bytes gives amount 3 but tx 1 and rx 1.
                        amount = (txTraffic + rxTraffic) / 1000;
                        tx = txTraffic / 1000;
                        rx = rxTraffic / 1000;
                    }

                    // The first sighting stores the baseline only; the diffs start at zero and no
                    // row is emitted for this pass.
                    TrafficInfo trafficInfo = mTrafficMap.get(appInfo.packageName);
                    if (trafficInfo == null) {
                        trafficInfo = new TrafficInfo();
                        trafficInfo.tx = tx;
                        trafficInfo.rx = rx;
                        trafficInfo.txDiff = 0;
                        trafficInfo.rxDiff = 0;
                        trafficInfo.amount = amount;
                        mTrafficMap.put(appInfo.packageName, trafficInfo);
                    } else {
                        // Label, name and icon are looked up only once the app's total first
                        // changes, so every emitted row has them.
                        if (trafficInfo.amount != amount) {
                            if (trafficInfo.packageName == null) {
                                trafficInfo.packageName = appInfo.packageName;
                            }
                            if (trafficInfo.appName == null) {
                                trafficInfo.appName = mPackageManager.getApplicationLabel(appInfo).toString();
                            }
                            if (trafficInfo.icon == null) {
                                trafficInfo.icon = mPackageManager.getApplicationIcon(appInfo);
                            }
                            // Example: a baseline of tx 500 and rx 900, now tx 750 and rx 1400,
                            // gives txDiff 250, rxDiff 500 and diff 750.
                            trafficInfo.diff = amount-trafficInfo.amount;
                            trafficInfo.txDiff = tx-trafficInfo.tx;
                            trafficInfo.rxDiff = rx-trafficInfo.rx;

                            // Only apps that both uploaded and downloaded since the last pass
                            // become rows. A copy is added so that later baseline updates on this
                            // object leave the row the UI holds unchanged.
                            if (trafficInfo.txDiff > 0 && trafficInfo.rxDiff > 0) {
                                dataSet.add(trafficInfo.copy());
                            }
                        }

                        // The baseline moves to the current totals on every pass, so the next diff
                        // covers just one refresh interval.
                        trafficInfo.tx = tx;
                        trafficInfo.rx = rx;
                        trafficInfo.amount = amount;
                    }
                }
            }

            // The list is posted even when empty, so the no-traffic view appears when no app
            // qualified or the pass was cut short.
            refreshUI(dataSet);

            // Clears any copy queued meanwhile by startRefresh, so only one pass stays scheduled.
            mBackgroundHandler.removeCallbacks(this);
            if (mStarted) {
                mBackgroundHandler.postDelayed(this, REFRESH_FREQUENCY);
            }
        }
    };

    /**
     * mHandler was created in onCreateView, so this hands the list to the thread the adapter is
     * used on. A new list of row copies is built each pass, so the background thread never touches
     * it afterwards.
     */
    private void refreshUI(final ArrayList<TrafficInfo> dataSet) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateDataSet(dataSet);
            }
        });
    }

    /**
     * Rebuilds mPackageList in place, keeping apps with a launcher intent. It skips uids below
     * 10000, which Android reserves for system processes.
     */
    private void getPackageList() {
        if (mPackageList == null) {
            mPackageList = new ArrayList<>();
        } else {
            mPackageList.clear();
        }
        List<ApplicationInfo> appList = mPackageManager.getInstalledApplications(0);

        if (appList != null) {
            for (ApplicationInfo appInfo : appList) {
                if (appInfo.uid < 10000) {
                    continue;
                }

                if (mPackageManager.getLaunchIntentForPackage(appInfo.packageName) != null) {
                    mPackageList.add(appInfo);
                }
            }
        }
    }

    /**
     * Snapshot of one app's totals and last change, in units of 1000 bytes. copy() is a shallow
     * clone, so the copy shares the same icon Drawable and strings.
     */
    private static class TrafficInfo implements Cloneable {
        String appName;
        String packageName;
        Drawable icon;
        long tx, rx, amount;
        long txDiff;
        long rxDiff;
        long diff;

        TrafficInfo copy() {
            try {
                return (TrafficInfo) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static class VH extends RecyclerView.ViewHolder {
        View view;
        ImageView icon;
        TextView appName;
        TextView pkgName;
        TextView txDiff;
        TextView rxDiff;

        VH(View itemView) {
            super(itemView);
            view = itemView;
            icon = itemView.findViewById(R.id.icon);
            appName = itemView.findViewById(R.id.app_name);
            pkgName = itemView.findViewById(R.id.pkg_name);
            txDiff = itemView.findViewById(R.id.tx_diff);
            rxDiff = itemView.findViewById(R.id.rx_diff);

            ImageView arrowUp = itemView.findViewById(R.id.arrow_upload);
            ImageView arrowDown = itemView.findViewById(R.id.arrow_download);

            // Both arrows use the same 36x50 shape; the download arrow is the upload arrow turned
            // 180 degrees to point down.
            arrowUp.setImageBitmap(createArrowBitmap(36, 50, 0xff009900, 0));
            arrowDown.setImageBitmap(createArrowBitmap(36, 50, 0xffff6600, 180));
        }

        private Bitmap createArrowBitmap(int width, int height, int color, int degrees) {
            // Non-positive sizes fall back to a 50x50 red arrow instead of reaching
            // Bitmap.createBitmap with them.
            if (width <= 0 || height <= 0) {
                width = 50;
                height = 50;
                color = Color.RED;
            }

            // Traces an upward arrow outline in integer coordinates. For 36x50, the tip is at
            // (18,0), the head's corners are at (0,25) and (36,25), and the shaft spans x 9 to 27
            // down to y 50. The default fill style closes the open path when drawn.
            Path arrow = new Path();
            arrow.moveTo(width/2, 0);
            arrow.lineTo(0, height/2);
            arrow.lineTo(width/2-width/4, height/2);
            arrow.lineTo(width/2-width/4, height);
            arrow.lineTo(width/2+width/4, height);
            arrow.lineTo(width/2+width/4, height/2);
            arrow.lineTo(width, height/2);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            if (degrees != 0) {
                // Rotating about the centre keeps the turned shape inside the bitmap.
                canvas.rotate(degrees, width/2, height/2);
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            canvas.drawPath(arrow, paint);

            return bitmap;
        }
    }

    private class Adapter extends RecyclerView.Adapter<VH> {

        private ArrayList<TrafficInfo> mDataSet;
        /**
         * Orders rows by diff, largest first; for example, diffs 5, 40 and 12 sort as 40, 12, 5.
         * Comparing instead of subtracting avoids narrowing a long difference to int.
         */
        private Comparator<TrafficInfo> mComparator = new Comparator<TrafficInfo>() {
            @Override
            public int compare(TrafficInfo o1, TrafficInfo o2) {
                if (o1.diff == o2.diff) {
                    return 0;
                }
                return o1.diff < o2.diff ? 1 : -1;
            }
        };

        /**
         * Runs on the main thread via refreshUI. It sorts the list in place, keeps it as the
         * backing data, and shows the empty view for a null or empty list.
         */
        void updateDataSet(ArrayList<TrafficInfo> list) {
            if (list == null || list.size() == 0) {
                mNoTraffic.setVisibility(View.VISIBLE);
            } else {
                mNoTraffic.setVisibility(View.GONE);
                Collections.sort(list, mComparator);
            }
            mDataSet = list;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.app_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final TrafficInfo info = mDataSet.get(position);
            holder.icon.setImageDrawable(info.icon);
            holder.appName.setText(info.appName);
            holder.pkgName.setText(info.packageName);

            // Values are in units of 1000 bytes. Above 1000 they are shown in MB by integer
            // division, so 2500 prints 2MB and 1000 prints 1000KB.
            if (info.txDiff > 1000) {
                holder.txDiff.setText(info.txDiff / 1000 + "MB");
            } else {
                holder.txDiff.setText(info.txDiff + "KB");
            }

            if (info.rxDiff > 1000) {
                holder.rxDiff.setText(info.rxDiff / 1000 + "MB");
            } else {
                holder.rxDiff.setText(info.rxDiff + "KB");
            }

            // info is a copy fixed for this bind, so the click opens the app shown in the row.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = mPackageManager.getLaunchIntentForPackage(info.packageName);
                    if (intent != null) {
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until the first pass delivers a list.
            return mDataSet == null ? 0 : mDataSet.size();
        }

    }
}
