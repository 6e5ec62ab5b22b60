package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): its answer codes. */
public class ErrorInfo {
    public static final int MOK = 0;
    public static final int INVALID_PARAM = 2;
    public static final int NOT_INITIALISED = 5;
    public static final int NOT_ACTIVATED = 90001;
    public static final int ACTIVATION_REFUSED = 90002;
}
