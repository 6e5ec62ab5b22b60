package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the face SDK's engine (its native libraries cannot be had here). It computes its
 * answers from the pixels it is given by a plain rule: a pixel whose luma differs from the top-left
 * pixel's by more than FACE_MARGIN is a face pixel, each run of adjacent columns holding face pixels
 * is one face, and a feature is the face's luma sampled on an 8x8 grid. It estimates no age,
 * gender, angle or liveness. Its online activation is the SDK's licence server and always refuses.
 */
public class FaceEngine {
    public static final int ASF_DETECT_MODE_VIDEO = 0;
    public static final int ASF_DETECT_MODE_IMAGE = 1;
    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACE_RECOGNITION = 2;
    public static final int ASF_AGE = 4;
    public static final int ASF_GENDER = 8;
    public static final int ASF_FACE3DANGLE = 16;
    public static final int ASF_LIVENESS = 32;
    public static final int CP_PAF_NV21 = 1;
    public static final int CP_PAF_BGR24 = 2;

    private static final int FACE_MARGIN = 40;
    private static final int GRID = 8;
    private static volatile boolean activated = false;

    private boolean initialised = false;
    private int orient, maxFaceNum, mask, processMask;
    private List<FaceInfo> processed = new ArrayList<>();

    /** Marks the licence as given: for tests only, no main code, stub or example calls it. */
    public static void activateForTest(boolean active) {
        activated = active;
    }

    public int activeOnline(Context context, String appId, String appKey) {
        // The SDK's own activeOnline activates the device online with appId and appKey and can
        // return MOK. This stub ignores both arguments and always refuses.
        return ErrorInfo.ACTIVATION_REFUSED;
    }

    public int init(Context context, int detectMode, int orientPriority, int scale, int maxFaceNum, int mask) {
        if (!activated) {
            return ErrorInfo.NOT_ACTIVATED;
        }
        this.orient = orientPriority >= 1 && orientPriority <= 4 ? orientPriority : 1;
        this.maxFaceNum = maxFaceNum;
        this.mask = mask;
        initialised = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        if (!initialised) {
            return ErrorInfo.NOT_INITIALISED;
        }
        initialised = false;
        processed = new ArrayList<>();
        return ErrorInfo.MOK;
    }

    public int getVersion(VersionInfo versionInfo) {
        // The SDK's getVersion fills versionInfo, while this stub leaves it untouched and only
        // returns MOK.
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        int[] luma = luma(data, width, height, format);
        if (!initialised || luma == null) {
            return initialised ? ErrorInfo.INVALID_PARAM : ErrorInfo.NOT_INITIALISED;
        }
        int left = -1, top = height, bottom = -1;
        for (int x = 0; x <= width && faceInfoList.size() < maxFaceNum; x++) {
            int colTop = height, colBottom = -1;
            for (int y = 0; x < width && y < height; y++) {
                if (Math.abs(luma[y * width + x] - luma[0]) > FACE_MARGIN) {
                    colTop = Math.min(colTop, y);
                    colBottom = y;
                }
            }
            if (colBottom >= 0) {
                left = left < 0 ? x : left;
                top = Math.min(top, colTop);
                bottom = Math.max(bottom, colBottom);
            } else if (left >= 0) {
                faceInfoList.add(new FaceInfo(new Rect(left, top, x, bottom + 1), orient));
                left = -1;
                top = height;
                bottom = -1;
            }
        }
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int processMask) {
        if (!initialised) {
            return ErrorInfo.NOT_INITIALISED;
        }
        if ((processMask & ~mask) != 0) {
            return ErrorInfo.INVALID_PARAM;
        }
        this.processMask = processMask;
        processed = new ArrayList<>(faceInfoList);
        return ErrorInfo.MOK;
    }

    public int getAge(List<AgeInfo> ageInfoList) {
        return fill(ASF_AGE, ageInfoList, () -> new AgeInfo(0));
    }

    public int getGender(List<GenderInfo> genderInfoList) {
        return fill(ASF_GENDER, genderInfoList, () -> new GenderInfo(-1));
    }

    public int getFace3DAngle(List<Face3DAngle> face3DAngleList) {
        return fill(ASF_FACE3DANGLE, face3DAngleList, Face3DAngle::new);
    }

    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        return fill(ASF_LIVENESS, livenessInfoList, () -> new LivenessInfo(-1));
    }

    /** One "unknown" entry a processed face, when process asked for that bit. */
    private <T> int fill(int bit, List<T> list, Supplier<T> unknown) {
        if (!initialised || (processMask & bit) == 0) {
            return initialised ? ErrorInfo.INVALID_PARAM : ErrorInfo.NOT_INITIALISED;
        }
        for (int i = 0; i < processed.size(); i++) {
            list.add(unknown.get());
        }
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        int[] luma = luma(data, width, height, format);
        if (!initialised || (mask & ASF_FACE_RECOGNITION) == 0 || luma == null) {
            return initialised ? ErrorInfo.INVALID_PARAM : ErrorInfo.NOT_INITIALISED;
        }
        Rect rect = faceInfo.getRect();
        byte[] bytes = new byte[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x = Math.min(width - 1, Math.max(0, rect.left + (2 * gx + 1) * rect.width() / (2 * GRID)));
                int y = Math.min(height - 1, Math.max(0, rect.top + (2 * gy + 1) * rect.height() / (2 * GRID)));
                bytes[gy * GRID + gx] = (byte) luma[y * width + x];
            }
        }
        feature.setFeatureData(bytes);
        return ErrorInfo.MOK;
    }

    /** The score is 1 less the mean absolute difference of the bytes over 255. */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        byte[] a = feature1.getFeatureData(), b = feature2.getFeatureData();
        if (!initialised || a == null || b == null || a.length == 0 || a.length != b.length) {
            return initialised ? ErrorInfo.INVALID_PARAM : ErrorInfo.NOT_INITIALISED;
        }
        long difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        faceSimilar.setScore(1f - difference / (255f * a.length));
        return ErrorInfo.MOK;
    }

    /** Each pixel's luma: NV21's first width*height bytes, or from BGR24's three bytes; null for a wrong size or format. */
    private static int[] luma(byte[] data, int width, int height, int format) {
        int pixels = width * height;
        int[] luma = new int[pixels];
        if (format == CP_PAF_NV21 && data != null && pixels > 0 && data.length == pixels * 3 / 2) {
            for (int i = 0; i < pixels; i++) {
                luma[i] = data[i] & 0xff;
            }
        } else if (format == CP_PAF_BGR24 && data != null && pixels > 0 && data.length == pixels * 3) {
            for (int i = 0; i < pixels; i++) {
                luma[i] = (29 * (data[3 * i] & 0xff) + 150 * (data[3 * i + 1] & 0xff) + 77 * (data[3 * i + 2] & 0xff)) >> 8;
            }
        } else {
            return null;
        }
        return luma;
    }
}
