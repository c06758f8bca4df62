/*
 * Keeps an in-memory table of every known setting, each entry holding its type, key, current
 * value, default and an advanced flag, backed by one SharedPreferences file. The table is built
 * lazily by initPreference on first use. loadPreference fills in current values from storage,
 * first writing defaults for any key not yet stored, and treats the version key specially so a
 * changed app version is written back. getPreference only returns the cached value, so it returns
 * defaults until loadPreference has run. setPreference updates the cache and storage together and
 * notifies the context if it implements SettingChangedCallback; resetPreferences pushes changed
 * entries back to their defaults through setPreference. The class also holds app-wide constants
 * for theme colors, intent actions, notification ids and time spans.
 */
package com.bririlia.networktrafficmonitor2pro.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * configuration, which provide:
 * (1) simple access to SharedPreference, with default values written on first load
 * (2) some constants for this App
 */
public class ConfigController {

    /**
     * Implemented by the Context passed to setPreference; it receives the key and the new value
     * after the value has been committed.
     */
    public interface SettingChangedCallback {
        public void onSettingChanged(String key, Object obj);
    }

    /**
     * While this is false, DebugController.log drops every message, so none of the logging in this
     * class produces output.
     */
    public static final boolean DEBUG = false;

    public static final String DEBUG_SUBTAG = "Config";
    public static final String DEBUG_TAG = "NTM";

    /**
     * The stored value is compared with the installed versionName in loadPreference to detect a
     * version change.
     */
    public static final String SP_KEY_NTM_VERSION = "NTM_VERSION";
    public static final String SP_KEY_ENABLE_MONITORING = "ENABLE_MONITORING";
    public static final String SP_KEY_CHECK_PERIOD_MILLI_SECOND = "CHECK_PERIOD_MILLI_SECOND";
    public static final String SP_KEY_HIDE_BAR_IF_NO_TRAFFIC = "HIDE_BAR_IF_NO_TRAFFIC";
    public static final String SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC = "DURATION_HIDE_AFTER_NO_TRAFFIC";
    public static final String SP_KEY_ENABLE_NETWORK_TYPE = "ENABLE_NETWORK_TYPE";
    public static final String SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON = "ENABLE_TRAFFIC_PRODUCER_ICON";
    public static final String SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS = "MAX_TRAFFIC_PRODUCER_ICONS";
    public static final String SP_KEY_PANEL_POSITION_MODE = "PANEL_POSITION_MODE";
    public static final String SP_KEY_UNIT_LENGTH = "UNIT_LENGTH";
    public static final String SP_KEY_TEXT_ONLY = "TEXT_ONLY";
    public static final String SP_KEY_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final String SP_KEY_TX_RX_LABEL_POSITION_MODE = "TX_RX_LABEL_POSITION_MODE";
    public static final String SP_KEY_FLOATING_PANEL_THEME = "FLOATING_PANEL_THEME";

    public static final String SP_KEY_WIFI_SSID = "WIFI_SSID";
    /**
     * The tip, last-report and install-time keys have no table entry, so getPreference returns
     * null for them and setPreference only logs that they can't be found.
     */
    public static final String SP_KEY_TIP_1_NOTIFICATION_UI = "TIP_1_NOTIFICATION_UI";
    public static final String SP_KEY_LAST_REPORT_USAGE_TIME_KEY = "LAST_REPORT_USAGE_TIME";
    public static final String SP_KEY_INSTALL_TIME = "INSTALL_TIME";

    public static final String SP_KEY_UI_MODE = "UI_MODE";
    public static final String SP_KEY_NOTIFICATION_THEME = "NOTIFICATION_THEME";
    public static final String SP_KEY_MONITOR_MODE = "MONITOR_MODE";
    public static final String SP_KEY_NUMBER_OF_BARS = "NUMBER_OF_BARS";
    public static final String SP_KEY_PANEL_BG_COLOR = "PANEL_BG_COLOR";
    public static final String SP_KEY_PANEL_FG_COLOR = "PANEL_FG_COLOR";
    public static final String SP_KEY_UPLOAD_BAR_COLOR = "UPLOAD_BAR_COLOR";
    public static final String SP_KEY_DOWNLOAD_BAR_COLOR = "DOWNLOAD_BAR_COLOR";
    public static final String SP_KEY_PANEL_OPACITY = "PANEL_OPACITY";
    public static final String SP_KEY_PANEL_STYLE = "PANEL_STYLE";
    public static final String SP_KEY_PANEL_FONT_SIZE = "PANEL_FONT_SIZE";
    public static final String SP_KEY_PANEL_FONT_FAMILY = "PANEL_FONT_FAMILY";
    public static final String SP_KEY_HIDE_PANEL_FULLSCREEN = "HIDE_PANEL_FULLSCREEN";
    public static final String SP_KEY_HIDE_PANEL_APP_LIST = "HIDE_PANEL_APP_LIST";

    /**
     * Maps each key to its property and stays null until initPreference runs; being static, the
     * cached values are shared by every caller in the process.
     */
    private static HashMap<String, PreferenceProperty> sSharedPreference;

    /*
     * build the table of known preferences,
     * each entry holds value type, key, default value and whether it is an advanced setting
     */
    private static void initPreference (Context context) {
        // Each call replaces the whole table and discards loaded values, which is why every caller
        // only invokes this while the field is null.
        sSharedPreference = new HashMap<String, PreferenceProperty>();

        try {
            // The default for the version entry is the installed versionName; if the lookup throws
            // NameNotFoundException the entry is left out, and loadPreference then never checks
            // the version.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sSharedPreference.put(SP_KEY_NTM_VERSION, new PreferenceProperty(String.class, SP_KEY_NTM_VERSION, version, false));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sSharedPreference.put(SP_KEY_ENABLE_MONITORING, new PreferenceProperty(Boolean.class, SP_KEY_ENABLE_MONITORING, true, false));
        // Long entries need long literals such as 1000L, because the load and store code casts the
        // default to Long and a boxed Integer there would throw ClassCastException.
        sSharedPreference.put(SP_KEY_CHECK_PERIOD_MILLI_SECOND, new PreferenceProperty(Long.class, SP_KEY_CHECK_PERIOD_MILLI_SECOND, 1000L, false));
        sSharedPreference.put(SP_KEY_HIDE_BAR_IF_NO_TRAFFIC, new PreferenceProperty(Boolean.class, SP_KEY_HIDE_BAR_IF_NO_TRAFFIC, false, false));
        sSharedPreference.put(SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC, new PreferenceProperty(Long.class, SP_KEY_DURATION_HIDE_AFTER_NO_TRAFFIC, 5000L, false));
        sSharedPreference.put(SP_KEY_ENABLE_NETWORK_TYPE, new PreferenceProperty(Boolean.class, SP_KEY_ENABLE_NETWORK_TYPE, true, false));
        sSharedPreference.put(SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON, new PreferenceProperty(Boolean.class, SP_KEY_ENABLE_TRAFFIC_PRODUCER_ICON, true, false));
        // Integer entries are cast with (Integer) when stored and loaded, so their defaults must
        // stay int literals.
        sSharedPreference.put(SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS, new PreferenceProperty(Integer.class, SP_KEY_MAX_TRAFFIC_PRODUCER_ICONS, 2, false));
        sSharedPreference.put(SP_KEY_PANEL_POSITION_MODE, new PreferenceProperty(Integer.class, SP_KEY_PANEL_POSITION_MODE, 0, false));
        sSharedPreference.put(SP_KEY_UNIT_LENGTH, new PreferenceProperty(Integer.class, SP_KEY_UNIT_LENGTH, 4, false));
        sSharedPreference.put(SP_KEY_TEXT_ONLY, new PreferenceProperty(Boolean.class, SP_KEY_TEXT_ONLY, true, false));
        sSharedPreference.put(SP_KEY_FOREGROUND_SERVICE, new PreferenceProperty(Boolean.class, SP_KEY_FOREGROUND_SERVICE, false, false));
        sSharedPreference.put(SP_KEY_TX_RX_LABEL_POSITION_MODE, new PreferenceProperty(Integer.class, SP_KEY_TX_RX_LABEL_POSITION_MODE, 0, false));

        sSharedPreference.put(SP_KEY_WIFI_SSID, new PreferenceProperty(Boolean.class, SP_KEY_WIFI_SSID, true, false));

        // On API 23 and above the default is 1, except when the release string is exactly "6.0": a
        // device reporting "6.0.1" gets 1, while one reporting "6.0" gets 0, as do all older APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !("6.0".equals(Build.VERSION.RELEASE))) {
            sSharedPreference.put(SP_KEY_UI_MODE, new PreferenceProperty(Integer.class, SP_KEY_UI_MODE, 1, false));
        } else {
            sSharedPreference.put(SP_KEY_UI_MODE, new PreferenceProperty(Integer.class, SP_KEY_UI_MODE, 0, false));
        }

        sSharedPreference.put(SP_KEY_NOTIFICATION_THEME, new PreferenceProperty(Integer.class, SP_KEY_NOTIFICATION_THEME, 0, false));
        sSharedPreference.put(SP_KEY_FLOATING_PANEL_THEME, new PreferenceProperty(Integer.class, SP_KEY_FLOATING_PANEL_THEME, 1, false));

        // A true last argument marks an entry as advanced; this class stores the flag but never
        // reads it.
        sSharedPreference.put(SP_KEY_MONITOR_MODE, new PreferenceProperty(Integer.class, SP_KEY_MONITOR_MODE, 0, true));
        sSharedPreference.put(SP_KEY_NUMBER_OF_BARS, new PreferenceProperty(Integer.class, SP_KEY_NUMBER_OF_BARS, 0, true));

        // Color settings are stored as strings and default to the dark notification theme
        // constants declared at the end of the class; being compile-time constants, those are
        // already set when this runs.
        sSharedPreference.put(SP_KEY_PANEL_BG_COLOR, new PreferenceProperty(String.class, SP_KEY_PANEL_BG_COLOR, NOTIFICATION_THEME_DARK_BACKGROUND_COLOR, true));
        sSharedPreference.put(SP_KEY_PANEL_FG_COLOR, new PreferenceProperty(String.class, SP_KEY_PANEL_FG_COLOR, NOTIFICATION_THEME_DARK_FOREGROUND_COLOR, true));

        sSharedPreference.put(SP_KEY_UPLOAD_BAR_COLOR, new PreferenceProperty(String.class, SP_KEY_UPLOAD_BAR_COLOR, NOTIFICATION_THEME_DARK_TX_COLOR, true));
        sSharedPreference.put(SP_KEY_DOWNLOAD_BAR_COLOR, new PreferenceProperty(String.class, SP_KEY_DOWNLOAD_BAR_COLOR, NOTIFICATION_THEME_DARK_RX_COLOR, true));

        sSharedPreference.put(SP_KEY_PANEL_OPACITY, new PreferenceProperty(Integer.class, SP_KEY_PANEL_OPACITY, 7, true));
        // The panel style is stored as a fully qualified class name string.
        sSharedPreference.put(SP_KEY_PANEL_STYLE, new PreferenceProperty(String.class, SP_KEY_PANEL_STYLE, "com.bririlia.networktrafficmonitor2pro.service.HistogramPanel", true));
        sSharedPreference.put(SP_KEY_PANEL_FONT_SIZE, new PreferenceProperty(Integer.class, SP_KEY_PANEL_FONT_SIZE, 6, true));
        sSharedPreference.put(SP_KEY_PANEL_FONT_FAMILY, new PreferenceProperty(Integer.class, SP_KEY_PANEL_FONT_FAMILY, 0, true));
        sSharedPreference.put(SP_KEY_HIDE_PANEL_FULLSCREEN, new PreferenceProperty(Boolean.class, SP_KEY_HIDE_PANEL_FULLSCREEN, false, true));
        // The same HashSet instance serves as both the current value and the default, because the
        // short constructor passes defValue twice.
        sSharedPreference.put(SP_KEY_HIDE_PANEL_APP_LIST, new PreferenceProperty(Set.class, SP_KEY_HIDE_PANEL_APP_LIST, new HashSet<String>(), true));

    }

    /*
     * load configuration from SharedPreference and set default value for first running
     */
    public static void loadPreference(Context context, String key) {

        // Returns before touching the table, so a null context neither builds the table nor loads
        // anything.
        if (context == null) {
            DebugController.log(DEBUG_SUBTAG, "skip loading pref: context is null");
            return;
        }

        if (sSharedPreference == null) {
            initPreference(context);
        }

        // setPreference opens the file under the same name and mode; both must match or reads and
        // writes would go to different files.
        SharedPreferences sp = context.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_MULTI_PROCESS);
        DebugController.log(DEBUG_SUBTAG, "===== load pref start =====");
        for (PreferenceProperty pp : sSharedPreference.values()) {
            // A non-null key restricts the pass to that one entry, and a key that isn't in the
            // table loads nothing; a null key loads every entry.
            if (key != null && !key.equals(pp.propertyName)) {
                continue;
            }
            // A missing key gets its default committed first, so the read below returns the
            // default and the file is filled in on first run.
            if (!sp.contains(pp.propertyName)) {
                writeDefaultPreference(pp, sp);
            }
            // For the version, the stored value is read into the cache; if it differs from the
            // installed versionName, setPreference writes the installed one. For example, stored
            // "1.2" with "1.3" installed logs the upgrade, and then the cache and the file become
            // "1.3".
            if (SP_KEY_NTM_VERSION.equals(pp.propertyName)) {
                pp.propertyValue = sp.getString(pp.propertyName, (String) pp.propertyValue);
                if (!pp.propertyValue.equals(pp.propertyDefValue)) {
                    DebugController.log(DEBUG_SUBTAG, "version upgrade from " + pp.propertyValue + " to version=" + pp.propertyDefValue);
                    setPreference(context, SP_KEY_NTM_VERSION, pp.propertyDefValue);
                }
            } else {
                // Each entry is read with the getter for its declared type, passing the cached
                // value as a fallback; SharedPreferences throws ClassCastException if the stored
                // value has a different type.
                if (pp.propertyType == Long.class) {
                    pp.propertyValue = sp.getLong(pp.propertyName, (Long) pp.propertyValue);
                } else if (pp.propertyType == Integer.class) {
                    pp.propertyValue = sp.getInt(pp.propertyName, (Integer) pp.propertyValue);
                } else if (pp.propertyType == Boolean.class) {
                    pp.propertyValue = sp.getBoolean(pp.propertyName, (Boolean) pp.propertyValue);
                } else if (pp.propertyType == String.class) {
                    pp.propertyValue = sp.getString(pp.propertyName, (String) pp.propertyValue);
                } else if (pp.propertyType == Set.class) {
                    pp.propertyValue = sp.getStringSet(pp.propertyName, (Set) pp.propertyValue);
                }
                DebugController.log(DEBUG_SUBTAG, "load " + pp.propertyName + "=" + pp.propertyValue);
            }
        }
        DebugController.log(DEBUG_SUBTAG, "===== load pref end =====");
    }

    /**
     * Writes a single entry's default with the put method matching its type.
     */
    private static void writeDefaultPreference(PreferenceProperty pp, SharedPreferences sp) {
        DebugController.log(DEBUG_SUBTAG, "write default value for " + pp.propertyName);
        SharedPreferences.Editor editor = sp.edit();
        if (pp.propertyType == Long.class) {
            editor.putLong(pp.propertyName, (Long) pp.propertyDefValue);
        } else if (pp.propertyType == Integer.class) {
            editor.putInt(pp.propertyName, (Integer) pp.propertyDefValue);
        } else if (pp.propertyType == Boolean.class) {
            editor.putBoolean(pp.propertyName, (Boolean) pp.propertyDefValue);
        } else if (pp.propertyType == String.class) {
            editor.putString(pp.propertyName, (String) pp.propertyDefValue);
        } else if (pp.propertyType == Set.class) {
            editor.putStringSet(pp.propertyName, (Set) pp.propertyDefValue);
        }
        // commit writes synchronously, so the read that loadPreference does next already sees the
        // default.
        editor.commit();
    }
    /*
     * get key's value
     * @param context Context
     * @param key String
     * @return Object Long, Integer, Boolean, String or Set value, null for unknown key
     */

    public static Object getPreference(Context context, String key) {
        // Builds the table if needed but never reads storage, so before any loadPreference call
        // this returns the compiled-in default.
        if (sSharedPreference == null) {
            initPreference(context);
        }
        // Callers cast the returned Object to the entry's type; an unknown key yields null.
        PreferenceProperty pp = sSharedPreference.get(key);
        if (pp != null) {
            return pp.propertyValue;
        } else {
            return null;
        }
    }

    /*
     * set key's value, store it, and notify the context if it is a SettingChangedCallback
     * @param context Context
     * @param key String
     * @param value Object Long, Integer, Boolean, String or Set value
     */
    public static void setPreference(Context context, String key, Object value) {
        if (context == null) {
            DebugController.log(DEBUG_SUBTAG, "skip setting pref: context is null");
            return;
        }

        if (sSharedPreference == null) {
            initPreference(context);
        }
        // An unknown key is only logged, and nothing is cached or stored for it.
        PreferenceProperty pp = sSharedPreference.get(key);
        if (pp != null) {
            // The cache is updated before the write, and the value must be an instance of the
            // entry's declared type, since the matching put below casts it.
            pp.propertyValue = value;
            SharedPreferences sp = context.getSharedPreferences("com.bririlia.networktrafficmonitor2pro", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            if (pp.propertyType == Long.class) {
                editor.putLong(pp.propertyName, (Long) pp.propertyValue);
            } else if (pp.propertyType == Integer.class) {
                editor.putInt(pp.propertyName, (Integer) pp.propertyValue);
            } else if (pp.propertyType == Boolean.class) {
                editor.putBoolean(pp.propertyName, (Boolean) pp.propertyValue);
            } else if (pp.propertyType == String.class) {
                editor.putString(pp.propertyName, (String) pp.propertyValue);
            } else if (pp.propertyType == Set.class) {
                editor.putStringSet(pp.propertyName, (Set) pp.propertyValue);
            }
            editor.commit();
            DebugController.log(DEBUG_SUBTAG, "set property: " + key + "=" + value);
            // The notification happens only when the context itself implements the callback
            // interface.
            if (context instanceof SettingChangedCallback) {
                ((SettingChangedCallback) context).onSettingChanged(key, value);
            }

        } else {
            DebugController.log(DEBUG_SUBTAG, "can't find property: " + key);
        }
    }

    /**
     * Compares each cached value with its default using equals, so only entries that differ are
     * written and reported through setPreference.
     */
    public static void resetPreferences(Context context) {
        if (sSharedPreference == null) {
            initPreference(context);
        }

        DebugController.log(DEBUG_SUBTAG, "===== reset pref start =====");
        for (PreferenceProperty pp : sSharedPreference.values()) {
            if (!pp.propertyValue.equals(pp.propertyDefValue)) {
                // Going through setPreference keeps storage and the callback in step; the version
                // entry normally already equals its default after loading and is skipped.
                setPreference(context, pp.propertyName, pp.propertyDefValue);
            }
        }
        DebugController.log(DEBUG_SUBTAG, "===== reset pref end =====");
    }

    /**
     * One table entry: the type, key and default are fixed once built, while propertyValue is the
     * mutable cached value.
     */
    static class PreferenceProperty {
        Class propertyType;
        String propertyName;
        Object propertyValue;
        Object propertyDefValue;
        boolean isAdvanced;

        // current value starts out as the default value
        PreferenceProperty(Class type, String name, Object defValue, boolean advanced) {
            this(type, name, defValue, defValue, advanced);
        }

        PreferenceProperty(Class propertyType, String propertyName, Object propertyValue, Object propertyDefValue,
                boolean isAdvanced) {
            this.propertyType = propertyType;
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
            this.propertyDefValue = propertyDefValue;
            this.isAdvanced = isAdvanced;
        }
    }

    // constants
    public static final String NOTIFICATION_THEME_LIGHT_BACKGROUND_COLOR = "#80ffffff";
    /**
     * The colors use the Android "#AARRGGBB" or "#RRGGBB" string form; this one is black with
     * alpha 0x88.
     */
    public static final String NOTIFICATION_THEME_DARK_BACKGROUND_COLOR = "#88000000";
    public static final String NOTIFICATION_THEME_LIGHT_FOREGROUND_COLOR = "#444444";
    public static final String NOTIFICATION_THEME_DARK_FOREGROUND_COLOR = "#ffffff";
    public static final String NOTIFICATION_THEME_LIGHT_TX_COLOR = "#009900";
    public static final String NOTIFICATION_THEME_DARK_TX_COLOR = "#00ff00";
    public static final String NOTIFICATION_THEME_LIGHT_RX_COLOR = "#ff6600";
    public static final String NOTIFICATION_THEME_DARK_RX_COLOR = "#ffff00";

    public static final String FLOATING_PANEL_THEME_LIGHT_BACKGROUND_COLOR = "#a0ffffff";
    public static final String FLOATING_PANEL_THEME_DARK_BACKGROUND_COLOR = "#88000000";
    public static final String FLOATING_PANEL_THEME_LIGHT_FOREGROUND_COLOR = "#222222";
    public static final String FLOATING_PANEL_THEME_DARK_FOREGROUND_COLOR = "#ffffff";
    public static final String FLOATING_PANEL_THEME_LIGHT_TX_COLOR = "#009900";
    public static final String FLOATING_PANEL_THEME_DARK_TX_COLOR = "#00ff00";
    public static final String FLOATING_PANEL_THEME_LIGHT_RX_COLOR = "#ff6600";
    public static final String FLOATING_PANEL_THEME_DARK_RX_COLOR = "#ffff00";

    /**
     * Minimum gap of 500 ms between control touches.
     */
    public static final long MIN_DELAY_BETWEEN_CONTROL_TOUCH = 500L;

    public static final String INTENT_ALARM = "com.bririlia.networktrafficmonitor2pro.alarm";
    public static final String INTENT_SETTING_CHANGED = "com.bririlia.networktrafficmonitor2pro.setting_changed";
    public static final int INTENT_ALARM_REQUEST_CODE = 8787;

    /**
     * Distinct ids keep the foreground-service notification and the notification UI from replacing
     * each other, since posting under the same id replaces a notification.
     */
    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 1;
    public static final int NOTIFICATION_ID_NOTIFICATION_UI = 3;

    public static final long ALPHA_ANIMATION_DURATION = 300L;

    // NetworkAccessor period
    public static final long REFRESH_NETWORK_ACCESSOR_PERIOD = 5000L;

    // garbage collect
    public static final long GC_PERIOD = 5 * 60 * 1000L;

    /**
     * 24 * 3600 is computed as int 86400, and multiplying by 1000L widens it to long, giving
     * 86,400,000 ms, which is one day.
     */
    public static final long REPORT_USAGE_TIMEOUT = 24 * 3600 * 1000L;
    /**
     * Same value as REPORT_USAGE_TIMEOUT, 86,400,000 ms.
     */
    public static final long ONE_DAY = 24 * 3600 * 1000L;

    // ===== purchase =====
    public static final int MSG_CODE_PURCHASE_ITEM = 5566;
    /**
     * Purchase message codes sit next to each other: 5566 for the item and 5567 for the restart.
     */
    public static final int MSG_CODE_PURCHASED_RESTART = 5567;
}
