package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): one face's liveness, which it does not estimate. */
public class LivenessInfo {
    public static final int ALIVE = 1;

    private final int liveness;

    LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
