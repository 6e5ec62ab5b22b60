/*
 * Keeps the face library in memory as a name-to-feature map that mirrors the .feature files in the
 * folder; getInstance shares one instance. init has to run first, because it sets the folder and
 * builds an image-mode engine that registration and matching read. Registration extracts a feature
 * from the first detected face, writes both files and only then adds the map entry. Deletion
 * removes the entry, then the files. Matching scores a feature against every entry and keeps the
 * best. All methods synchronize on the instance, so the map, folder and engine change under one
 * lock.
 */
package com.dorrobex.arcfacepublic.faceserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local face library: a folder of the app's own files, holding for each name the face's
 * feature (name.feature) and its image (name.png).
 */
public class FaceServer {
    // The lowest score that counts as the same face.
    public static final float MATCH_THRESHOLD = 0.8f;
    private static final String FEATURE_SUFFIX = ".feature";
    private static final String IMG_SUFFIX = ".png";
    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static FaceServer faceServer;

    private File faceLibDir;
    private FaceEngine faceEngine;
    /**
     * A TreeMap, so names are listed in sorted order, for example ann before bob.
     */
    private final Map<String, byte[]> features = new TreeMap<>();

    public static synchronized FaceServer getInstance() {
        if (faceServer == null) {
            faceServer = new FaceServer();
        }
        return faceServer;
    }

    /**
     * Loads the library once for the app's folder, and makes the engine until one initialises.
     */
    public synchronized void init(Context context) {
        File dir = new File(context.getFilesDir(), "faceLib");
        // For the same folder nothing is reloaded, so a repeat init only retries the engine. A new
        // folder clears the map, drops the engine and rereads the files.
        if (!dir.equals(faceLibDir)) {
            faceLibDir = dir;
            faceEngine = null;
            features.clear();
            dir.mkdirs();
            File[] files = dir.listFiles();
            // listFiles returns null when the folder cannot be listed, and the loop then loads
            // nothing.
            for (int i = 0; files != null && i < files.length; i++) {
                String fileName = files[i].getName();
                if (fileName.endsWith(FEATURE_SUFFIX)) {
                    try {
                        // The name is the file name without its suffix, so ann.feature becomes
                        // ann. A file that fails to read is skipped and its name stays unknown.
                        features.put(fileName.substring(0, fileName.length() - FEATURE_SUFFIX.length()), Files.readAllBytes(files[i].toPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Retried on every init until the engine's init returns MOK, for example once the SDK is
        // activated. Until then faceEngine stays null, so registering returns false and matching
        // returns null.
        if (faceEngine == null) {
            FaceEngine engine = new FaceEngine();
            // Only detection and recognition are requested, which is all that registration and
            // comparison use.
            if (engine.init(context, FaceEngine.ASF_DETECT_MODE_IMAGE, 1, 16, 1,
                    FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION) == ErrorInfo.MOK) {
                faceEngine = engine;
            }
        }
    }

    public synchronized boolean isNameExits(String name) {
        return features.containsKey(name);
    }

    /**
     * Registers the first face found in the bitmap under name.
     */
    public synchronized boolean registerBitMap(Context context, Bitmap bitmap, int width, int height, String name) {
        if (faceEngine == null) {
            return false;
        }
        // Aligned first, so the sizes match the bgr24 buffer.
        bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
        byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
        // The sizes come from the aligned bitmap, which can be narrower than the one passed in.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        List<FaceInfo> faceInfoList = new ArrayList<>();
        FaceFeature faceFeature = new FaceFeature();
        // Fails on a detection error, on no face found, or on an extraction error. Only the first
        // face found is used.
        if (faceEngine.detectFaces(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList) != ErrorInfo.MOK
                || faceInfoList.isEmpty()
                || faceEngine.extractFaceFeature(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature) != ErrorInfo.MOK) {
            return false;
        }
        // FileOutputStream truncates any files that already have this name. The map is updated
        // only after both writes succeed.
        try (FileOutputStream featureOut = new FileOutputStream(new File(faceLibDir, name + FEATURE_SUFFIX));
             FileOutputStream imgOut = new FileOutputStream(new File(faceLibDir, name + IMG_SUFFIX))) {
            featureOut.write(faceFeature.getFeatureData());
            // The stored image is the aligned bitmap, so it can be narrower than the input.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        features.put(name, faceFeature.getFeatureData());
        return true;
    }

    public synchronized boolean delByName(String name) {
        // The map entry decides the answer: an unknown name returns false and no file is touched.
        if (features.remove(name) == null) {
            return false;
        }
        new File(faceLibDir, name + FEATURE_SUFFIX).delete();
        new File(faceLibDir, name + IMG_SUFFIX).delete();
        return true;
    }

    public synchronized JSONArray getAllFace() {
        // Returns null before init sets the folder or when the folder cannot be read. An empty
        // library gives an empty array.
        if (faceLibDir == null || !faceLibDir.canRead()) {
            return null;
        }
        JSONArray faces = new JSONArray();
        try {
            for (String name : features.keySet()) {
                // The image path is built from the name, following the same naming rule that
                // registration uses.
                faces.put(new JSONObject().put("name", name).put("imgPath", imgPath(name)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return faces;
    }

    /**
     * The registered face most like the feature, when its score reaches MATCH_THRESHOLD; else null.
     */
    public synchronized HashMap<String, Object> getTopOfFaceLib(byte[] feature) {
        if (faceEngine == null) {
            return null;
        }
        FaceFeature faceFeature = new FaceFeature();
        faceFeature.setFeatureData(feature);
        String topName = null;
        // Starts at -1 so that the first successful comparison becomes the top one, even with a
        // score of 0.
        float topScore = -1;
        for (Map.Entry<String, byte[]> entry : features.entrySet()) {
            FaceFeature registered = new FaceFeature();
            registered.setFeatureData(entry.getValue());
            FaceSimilar faceSimilar = new FaceSimilar();
            if (faceEngine.compareFaceFeature(faceFeature, registered, faceSimilar) == ErrorInfo.MOK
                    && faceSimilar.getScore() > topScore) {
                topScore = faceSimilar.getScore();
                topName = entry.getKey();
            }
        }
        // An empty library leaves topName null. A best score of 0.75 returns null, while 0.8
        // counts as a match.
        if (topName == null || topScore < MATCH_THRESHOLD) {
            return null;
        }
        HashMap<String, Object> top = new HashMap<>();
        top.put("name", topName);
        // The score is stored as a Float.
        top.put("score", topScore);
        top.put("imgPath", imgPath(topName));
        return top;
    }

    private String imgPath(String name) {
        return new File(faceLibDir, name + IMG_SUFFIX).getPath();
    }
}
