package com.bririlia.networktrafficmonitor2pro.controllers;

import android.util.Log;

/**
 * in order to look log of whole App at one time, this class will help you to switch on/off whole log
 */
public class DebugController {

    /**
     * The tag is "NTM:" plus the subtag, e.g. "NTM:Config". Messages are logged at verbose level
     * only while ConfigController.DEBUG is true.
     */
    public static void log(String subTag, String message) {
        if (ConfigController.DEBUG) {
            Log.v(ConfigController.DEBUG_TAG + ":" + subTag, message);
        }
    }
}
