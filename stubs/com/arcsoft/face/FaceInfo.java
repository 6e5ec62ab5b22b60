package com.arcsoft.face;

import android.graphics.Rect;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): one detected face. */
public class FaceInfo {
    private final Rect rect;
    private final int orient;

    FaceInfo(Rect rect, int orient) {
        this.rect = rect;
        this.orient = orient;
    }

    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }
}
