package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): one face's angles, which it does not estimate. */
public class Face3DAngle {
}
