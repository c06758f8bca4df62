/*
 * Maps a TelephonyManager NETWORK_TYPE_* constant to a short display label through a single
 * switch. Every case returns at once, so there is no fall-through between cases. Values with no
 * case, NETWORK_TYPE_UNKNOWN among them, go to the default branch.
 */
package com.bririlia.networktrafficmonitor2pro.utils;

import android.telephony.TelephonyManager;

/**
 * Helpers shared by the service.
 */
public class Utils {

    /**
     * Short name of a TelephonyManager.NETWORK_TYPE_* value, shown as the radio tech label while
     * the active network is mobile. Types not listed give "Unknown".
     */
    public static String toNetworkTypeName(int type) {
        // Several labels differ from the constant names. For example, NETWORK_TYPE_HSPAP gives
        // "HSPA+", NETWORK_TYPE_NR gives "5G" and NETWORK_TYPE_EVDO_0 gives "EV-DO rev.0".
        // MonitorServiceTest expects "LTE" and "HSPA+" on the panel.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EV-DO rev.0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EV-DO rev.A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EV-DO rev.B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD-SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // The caller gets a non-null label for every input, so it never needs a null check.
            default:
                return "Unknown";
        }
    }
}
