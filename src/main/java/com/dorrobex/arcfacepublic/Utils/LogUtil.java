/*
 * Thin static wrappers over android.util.Log under one fixed tag, plus an interval logger and an
 * appending file logger. logTimeCamp keeps one shared timestamp between calls. writeToFile writes
 * to Logcat and to a file only while setDebug has left IN_DEBUG true.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.util.Log;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "uz_arcFacePublic";
    private static final boolean DEBUG = true;

    /**
     * Concatenating with the empty string turns a null message into the text "null" before it
     * reaches Log.
     */
    public static void log(String TAG,String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void logi(String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void logd(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void logw(String msg) {
        Log.w(TAG, "" + msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, "" + msg);
    }

    public static void logv(String msg) {
        Log.v(TAG, "" + msg);
    }

    /**
     * Shared by all callers and set when the class loads, so the first interval counts from then.
     */
    static long sLastTimeCamp = System.currentTimeMillis();
    public static void logTimeCamp(String tag) {
        long currenttimestamp = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms since the last call logs as 1s.
        int interval = (int) ((currenttimestamp - sLastTimeCamp) / 1000);
        sLastTimeCamp = currenttimestamp;
        logv(interval + "s, " + tag);
    }


    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
    private static String nowTimeFormatStr() {
        return formatter.format(new Date());
    }


    private static boolean IN_DEBUG = true;

    public static void setDebug(boolean isDebug) {
        IN_DEBUG = isDebug;
    }

    public static final void writeToFile(String contentW) {
        if (IN_DEBUG) {
            logv(contentW);
            try {
                // Appends one timestamped line to info.log in a .timer folder under the storage
                // path, creating missing folders first. Any failure is only printed.
                String path = UZUtility.getExternaStoragePath() + ".timer/";
                File infoFile = new File(path, "info.log");

                if (!infoFile.getParentFile().exists()) {
                    infoFile.getParentFile().mkdirs();
                }

                try (FileOutputStream fos = new FileOutputStream(infoFile, true)) {
                    fos.write((nowTimeFormatStr() + ":" + contentW + "\n").getBytes());
                    fos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
