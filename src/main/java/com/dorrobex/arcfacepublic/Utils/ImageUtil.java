/*
 * Turns NV21 camera frames into ARGB bitmaps. The frame holds a full-size luma plane followed by
 * interleaved V and U bytes, one pair for each 2x2 block of pixels, and each pixel is converted
 * with the usual YUV-to-RGB weights and then clamped.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.graphics.Bitmap;

/**
 * Image conversions for camera frames.
 */
public class ImageUtil {
    /**
     * The NV21 frame as an ARGB bitmap, converted pixel by pixel; null for a buffer too small for
     * the size.
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int size = width * height;
        // The minimum length is the luma plane plus one chroma pair for each 2x2 block. For 5x3
        // that is 15 + 2*3*2 = 27 bytes.
        if (nv21 == null || size <= 0 || nv21.length < size + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
            return null;
        }
        int[] argb = new int[size];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A chroma row is the width rounded up to even, and x & ~1 picks the start of the
                // pair. For example, with width 4 the pixel at x 3, y 2 reads index 16 + 1*4 + 2 =
                // 22.
                int uv = size + (y >> 1) * ((width + 1) & ~1) + (x & ~1);
                int luma = nv21[y * width + x] & 0xff;
                // NV21 stores V before U, and subtracting 128 centres both values on zero.
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
