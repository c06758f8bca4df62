/*
 * Replaces NetworkStatsManager.querySummary and the NetworkStats reading methods inside
 * Robolectric. Usage lives in one static table shared by all shadow instances and guarded by the
 * class lock. querySummary copies the entries for one network type into Bucket objects by
 * reflection and wraps them in an iterator. It stores that iterator in the nested shadow of a new
 * NetworkStats. hasNextBucket and getNextBucket then walk that iterator one bucket at a time.
 * Because the table is static, its contents carry over from test to test until reset clears them.
 */
package com.bririlia.networktrafficmonitor2pro;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the device's per-app network stats, which Robolectric 4.18.1 has no shadow
 * for. Tests set each uid's totals per network type with setUsage; querySummary hands them out as
 * buckets. Register it and its nested NetworkStats shadow with @Config(shadows = ...), and call
 * reset() before each test.
 */
@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {

    /**
     * The outer key is the network type and the inner key is the uid. Each value is a two-element
     * array, {txBytes, rxBytes}.
     */
    private static final Map<Integer, Map<Integer, long[]>> sUsage = new HashMap<>();

    public static synchronized void setUsage(int networkType, int uid, long txBytes, long rxBytes) {
        if (!sUsage.containsKey(networkType)) {
            sUsage.put(networkType, new HashMap<Integer, long[]>());
        }
        // A later call for the same type and uid replaces the earlier pair and does not add to it.
        // The values are running totals, so a test that raises a uid's usage calls this again with
        // the larger total.
        sUsage.get(networkType).put(uid, new long[] { txBytes, rxBytes });
    }

    /** Clears the usage and publishes the stats service, which Robolectric does not. */
    public static synchronized void reset() {
        sUsage.clear();
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default());
    }

    /**
     * subscriberId, startTime and endTime are ignored, so every query returns the current totals
     * for the type. A caller comparing two queries sees a change only if a test called setUsage in
     * between.
     */
    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) {
        List<NetworkStats.Bucket> buckets = new ArrayList<>();
        // Building the buckets under the class lock keeps a concurrent setUsage from changing the
        // inner map while it is being iterated.
        synchronized (ShadowNetworkStatsManager.class) {
            if (sUsage.containsKey(networkType)) {
                for (Map.Entry<Integer, long[]> e : sUsage.get(networkType).entrySet()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    // Bucket has no public setters, so its private fields are written by
                    // reflection under the platform's field names.
                    ReflectionHelpers.setField(bucket, "mUid", e.getKey());
                    ReflectionHelpers.setField(bucket, "mTxBytes", e.getValue()[0]);
                    ReflectionHelpers.setField(bucket, "mRxBytes", e.getValue()[1]);
                    buckets.add(bucket);
                }
            }
        }
        // The iterator is stored in this instance's shadow, so each NetworkStats returned can be
        // read through only once.
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ((ShadowNetworkStats) Shadow.extract(stats)).mBuckets = buckets.iterator();
        return stats;
    }

    @Implements(NetworkStats.class)
    public static class ShadowNetworkStats {
        private Iterator<NetworkStats.Bucket> mBuckets;

        @Implementation
        protected boolean hasNextBucket() {
            return mBuckets.hasNext();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket out) {
            // The three fields are copied into the caller's bucket because callers pass in one
            // bucket to be filled. Callers must check hasNextBucket first, since next() on an
            // exhausted iterator throws NoSuchElementException.
            NetworkStats.Bucket next = mBuckets.next();
            for (String field : new String[] { "mUid", "mTxBytes", "mRxBytes" }) {
                ReflectionHelpers.setField(out, field, ReflectionHelpers.getField(next, field));
            }
            return true;
        }

        /**
         * There is nothing to release, because the buckets are plain objects held in memory.
         */
        @Implementation
        protected void close() {
        }
    }
}
