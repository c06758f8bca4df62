/*
 * Vibrates the device for a given number of milliseconds unless the ringer is silent;
 * vibrateForClick sends a 15 ms pulse as touch feedback.
 */
package com.bririlia.networktrafficmonitor2pro.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

public class VibrationController {

    public static void vibrate(Context context, long duration) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate and normal ringer modes both allow the pulse; only silent mode suppresses it.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(duration);
        }
    }

    public static void vibrateForClick(Context context) {
        vibrate(context, 15);
    }
}
