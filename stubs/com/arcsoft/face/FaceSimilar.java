package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): the similarity of two features, from 0 to 1. */
public class FaceSimilar {
    private float score;

    public float getScore() {
        return score;
    }

    void setScore(float score) {
        this.score = score;
    }
}
