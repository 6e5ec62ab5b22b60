package com.arcsoft.face.util;

import android.graphics.Bitmap;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): its image helpers. */
public class ImageUtils {
    /** The bitmap with its width cut to a multiple of 4; the bitmap itself when it already is one. */
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~3;
        return width == bitmap.getWidth() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
    }

    /** B, G, R bytes a pixel, row by row. */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }

    /** The bitmap turned clockwise by 90, 180 or 270 degrees, pixel by pixel; any other angle leaves it as it is. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (degrees != 90 && degrees != 180 && degrees != 270) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        int[] turned = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int turnedWidth = degrees == 180 ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx = degrees == 90 ? height - 1 - y : degrees == 180 ? width - 1 - x : y;
                int ty = degrees == 90 ? x : degrees == 180 ? height - 1 - y : width - 1 - x;
                turned[ty * turnedWidth + tx] = pixels[y * width + x];
            }
        }
        return Bitmap.createBitmap(turned, turnedWidth, pixels.length / turnedWidth, Bitmap.Config.ARGB_8888);
    }
}
