package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): the version, which no caller reads. */
public class VersionInfo {
}
