package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): one face's gender, which it does not estimate. */
public class GenderInfo {
    private final int gender;

    GenderInfo(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }
}
