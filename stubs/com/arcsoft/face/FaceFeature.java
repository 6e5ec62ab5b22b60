package com.arcsoft.face;

/** Part of the stand-in for the face SDK (its native libraries cannot be had here): a face's feature bytes. */
public class FaceFeature {
    private byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
