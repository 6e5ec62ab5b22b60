package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/** Stand-in for the app engine's utilities (the engine is a host program and is not rebuilt). */
public class UZUtility {
    /** The image file at path, decoded; null when there is none. */
    public static Bitmap getLocalImage(String path) {
        return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    /** The external storage folder, with a trailing slash. */
    public static String getExternaStoragePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }
}
