/*
 * Builds the JSON answers sent back to the page and converts bitmaps to and from bytes and files.
 * Every answer goes through status, which copies par into a new JSON object and then sets status,
 * so a par entry named status is overwritten. The error variants add a second object as err:
 * either msg alone or the whole par map. Bitmaps become JPEG bytes at quality 90, so a
 * bytes-to-bitmap-to-bytes round trip loses detail, while saveBitmap writes lossless PNG.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers to the page, and the image conversions the jobs share. A success answers ret with
 * status true and the entries of par; an error answers ret with status false and err. With flag
 * true the page's callback stays for further answers; without a flag the call answers once.
 */
public class MouleUtil {
    public static void succes(UZModuleContext uzModuleContext) {
        // With no entries and no flag, the page gets {status: true} and the call is finished.
        succes(uzModuleContext, null, false);
    }

    public static void succes(UZModuleContext uzModuleContext, Map<String, ?> par, boolean flag) {
        // The context takes the opposite sense: its last argument ends the callback, so flag is
        // inverted.
        uzModuleContext.success(status(par, true), !flag);
    }

    public static void error(UZModuleContext uzModuleContext, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzModuleContext.error(status(null, false), err, true);
    }

    public static void error(UZModuleContext uzModuleContext, Map<String, ?> par, boolean flag) {
        uzModuleContext.error(status(null, false), new JSONObject(par), !flag);
    }

    public static void paramterError(UZModuleContext uzModuleContext) {
        error(uzModuleContext, "parameter error");
    }

    private static JSONObject status(Map<String, ?> par, boolean status) {
        // The status key is put after the copy, so it overrides any status entry in par.
        JSONObject ret = par == null ? new JSONObject() : new JSONObject(par);
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static Bitmap byteToBitmap(byte[] bytes) {
        // Null or empty input returns null without calling the decoder. Bytes that do not decode
        // come back as whatever decodeByteArray returns.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes the bitmap, lossless, to a new file under the external storage path; null when it
     * cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        File dir = new File(UZUtility.getExternaStoragePath() + "arcFacePublic/");
        try {
            // The result of mkdirs is not checked. If the folder is missing, createTempFile throws
            // and the method returns null.
            dir.mkdirs();
            // createTempFile always makes a file with a new name, so repeated saves never
            // overwrite one another.
            File file = File.createTempFile("img", ".png", dir);
            // try-with-resources closes the stream even when compress fails. An IOException from
            // the close also reaches the catch below.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
