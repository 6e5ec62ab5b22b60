package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): one face's age, which it does not estimate. */
public class AgeInfo {
    private final int age;

    AgeInfo(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }
}
