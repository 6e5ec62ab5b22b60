/*
 * Shows a camera preview in a full-size TextureView and, on a background thread, runs face
 * detection on the newest preview frame at most once every 200 ms. For each face it sends age,
 * gender, liveness, face box, a Base64 image and a feature back through MouleUtil.succes. The
 * constructor reads options and posts a start step that builds the engine, opens the camera and
 * starts DetectThread. The camera listener only stores each frame in the thread's volatile field,
 * and the thread polls that field. detectIng drives the loop, cleaned stops a start that has not
 * run yet, and when the loop ends the thread itself releases the engine and the camera.
 */
package com.dorrobex.arcfacepublic.detectView;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.dorrobex.arcfacepublic.Utils.ImageUtil;
import com.dorrobex.arcfacepublic.Utils.LogUtil;
import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.camera.CameraHelper;
import com.dorrobex.arcfacepublic.camera.CameraListener;
import com.arcsoft.face.AgeInfo;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.GenderInfo;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.util.ImageUtils;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectView extends RelativeLayout {
    private TextureView textureView;

    private CameraHelper cameraHelper;
    private Camera.Size previewSize;
    private Integer rgbCameraId = 0;
    /**
     * Holds the engine init result. unInitEngine calls unInit only while this equals MOK.
     */
    private int afCode = -1;
    /**
     * These are the features that process computes; getAge, getGender and getLiveness read their
     * results. Each must also be enabled in initEngine.
     */
    private int processMask = FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_LIVENESS;

    private FaceEngine faceEngine;
    private UZModuleContext uzModuleContext;
    private int cameraId = 1;
    private boolean mirror = false;
    /**
     * Engine orientation code chosen by parseFaceOrintation. The initial value is overwritten
     * during construction.
     */
    private int faceOri = 3;

    private Context mContext;
    /**
     * Written from the UI and camera threads and read by DetectThread, hence volatile. False ends
     * the detection loop.
     */
    private volatile boolean detectIng = false;
    private volatile boolean cleaned = false;
    private DetectThread detectThread = new DetectThread();


    public DetectView(Context context, UZModuleContext uzModuleContext ) {
        super(context);
        this.uzModuleContext = uzModuleContext;
        mContext = context;
        initTextureView(context);
        ((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        initParameter();
        // The start step runs later on the UI thread. An onClean call before then cancels it
        // through cleaned, and the texture view's measured size is read only at that later point.
        post(new Runnable() {
            @Override
            public void run() {
                if (cleaned) {
                    return;
                }
                callBack("show");
                // The engine is built before the camera so it exists when frames arrive. detectIng
                // is set before start so the loop does not exit on its first check.
                initEngine();
                initCamera();
                detectIng = true;
                detectThread.start();
            }
        });
    }

    private void initParameter() {
        // Any cameraId other than 0, including a missing one, becomes 1.
        cameraId = uzModuleContext.optInt("cameraId", 1) == 0 ? 0 : 1;
        mirror = uzModuleContext.optBoolean("mirror",false);
        String faceOrintation = uzModuleContext.optString("faceOrientation", "ALL");
        parseFaceOrintation(faceOrintation);
    }

    private void parseFaceOrintation(String faceOrintation) {
        // Maps the degree string to an engine code. "ALL", the default, and any unrecognised
        // string fall through to 5. Codes 2, 4 and 3 are turned back into 90, 180 and 270 degree
        // bitmap rotations in DetectThread.
        switch (faceOrintation) {
            case "0":
                faceOri = 1;
                break;
            case "90":
                faceOri = 2;
                break;
            case "180":
                faceOri = 4;
                break;
            case "270":
                faceOri = 3;
                break;
            default:
                faceOri = 5;
                break;
        }
    }

    private void initTextureView(Context context) {
        textureView = new TextureView(context);
        LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(par);
        addView(textureView);
    }

    private void initEngine() {
        faceEngine = new FaceEngine();
        // Enables detection, recognition, age, 3D angle, gender and liveness. A failure is
        // reported through MouleUtil.error, but the start step still opens the camera and starts
        // the thread.
        afCode = faceEngine.init(mContext, FaceEngine.ASF_DETECT_MODE_VIDEO, faceOri,
                16, 10, FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_AGE | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_GENDER | FaceEngine.ASF_LIVENESS);
        VersionInfo versionInfo = new VersionInfo();
        faceEngine.getVersion(versionInfo);
        if (afCode != ErrorInfo.MOK) {
            LogUtil.logi("faceEngine init error");
            HashMap<String,Object> par = new HashMap<>();
            par.put("errCode",afCode);
            MouleUtil.error(uzModuleContext,par,true);
        }
    }

    private void initCamera() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The preview size is the texture view's measured size when the posted start runs, and the
        // rotation is the display rotation at that moment.
        cameraHelper = new CameraHelper.Builder()
                .previewViewSize(new Point(textureView.getMeasuredWidth(), textureView.getMeasuredHeight()))
                .rotation(((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation())
                .specificCameraId(cameraId)
                .isMirror(mirror)
                .previewOn(textureView)
                .cameraListener(cameraListener)
                .build();
        cameraHelper.init();
        cameraHelper.start();
    }

    CameraListener cameraListener = new CameraListener() {
        ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(3);

        @Override
        public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {
            // Every detection call reads frames with this width and height, so it must match the
            // frames handed to DetectThread.
            previewSize = camera.getParameters().getPreviewSize();
            LogUtil.logi("cameraOpened - " + cameraId + " - " + isMirror);
        }


        @Override
        public void onPreview(byte[] nv21, Camera camera) {
            // Only the newest frame is kept. Frames that arrive while a pass runs overwrite older
            // ones and are never processed.
            detectThread.setData(nv21);
        }

        @Override
        public void onCameraClosed() {
            LogUtil.logi("onCameraClosed: ");
            // Closing the camera ends the detection loop the same way onClean does, which then
            // leads to release.
            detectIng = false;
        }

        @Override
        public void onCameraError(Exception e) {
            LogUtil.logi("onCameraError: " + e.getMessage());
        }

        @Override
        public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {
            LogUtil.logi("onCameraConfigurationChanged: " + cameraID + "  " + displayOrientation);
        }
    };

    class DetectThread extends Thread {
        volatile byte[] nv21Data;
        /**
         * Start time of the last pass. A new pass begins only when more than 200 ms have passed
         * and a frame has arrived.
         */
        long lastPassTime = 0;
        private void setData(byte[] data) {
            nv21Data = data;
        }

        @Override
        public void run() {
            super.run();
            while (detectIng) {
                // One read a pass, so every step of this pass works on the same frame.
                byte[] nv21 = nv21Data;
                if (System.currentTimeMillis() - lastPassTime > 200 && nv21 != null) {
                    lastPassTime = System.currentTimeMillis();
                    synchronized (nv21) {
                        List<FaceInfo> faceInfoList = new ArrayList<>();
                        // Detection fills faceInfoList. process and the getters below run only
                        // when at least one face was found.
                        int code = faceEngine.detectFaces(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList);
                        if (code == ErrorInfo.MOK && faceInfoList.size() > 0) {
                            code = faceEngine.process(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList, processMask);
                            if (code != ErrorInfo.MOK) {
                                LogUtil.logi("process error - " + code);
                                // Skips this frame. lastPassTime is already updated, so the next
                                // attempt waits another 200 ms.
                                continue;
                            }
                            List<AgeInfo> ageInfoList = new ArrayList<>();
                            List<GenderInfo> genderInfoList = new ArrayList<>();
                            List<LivenessInfo> faceLivenessInfoList = new ArrayList<>();
                            int ageCode = faceEngine.getAge(ageInfoList);
                            int genderCode = faceEngine.getGender(genderInfoList);
                            int livenessCode = faceEngine.getLiveness(faceLivenessInfoList);
                            LogUtil.logi("detected face: " + faceInfoList.size());
                            // With MOK being zero, OR-ing the three codes gives MOK only when all
                            // three succeeded. Otherwise the whole frame is dropped without a
                            // message.
                            if ((ageCode | genderCode | livenessCode) != ErrorInfo.MOK) {
                                continue;
                            }
                            JSONArray faceS = new JSONArray();
                            for (int i = 0; i < faceInfoList.size(); i++) {
                                JSONObject face = new JSONObject();
                                JSONObject img = new JSONObject();
                                JSONObject faceRect = new JSONObject();
                                // The whole preview frame, not a crop, is converted for each face
                                // and then rotated by that face's orientation code. The width and
                                // height sent below stay the unrotated preview size.
                                Bitmap faceBitmap = ImageUtil.nv21ToBitmap(nv21, previewSize.width, previewSize.height);
                                // A face whose bitmap conversion returns null is left out of faceS
                                // entirely.
                                if (faceBitmap != null) {
                                    switch (faceInfoList.get(i).getOrient()){
                                        case 2: faceBitmap = ImageUtils.rotateBitmap(faceBitmap, 90); break;
                                        case 4: faceBitmap = ImageUtils.rotateBitmap(faceBitmap, 180); break;
                                        case 3: faceBitmap = ImageUtils.rotateBitmap(faceBitmap, 270); break;
                                        default:break;
                                    }
                                    byte[] faceByte = MouleUtil.bitmapToByte(faceBitmap);
                                    try {
                                        img.put("content", Base64.encodeToString(faceByte,Base64.DEFAULT));
                                        img.put("width", previewSize.width);
                                        img.put("height", previewSize.height);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        faceRect.put("left", faceInfoList.get(i).getRect().left);
                                        faceRect.put("top", faceInfoList.get(i).getRect().top);
                                        faceRect.put("right", faceInfoList.get(i).getRect().right);
                                        faceRect.put("bottom", faceInfoList.get(i).getRect().bottom);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    FaceFeature faceFeature = new FaceFeature();
                                    // Feature extraction uses the raw frame and this face's box.
                                    // If it fails, the face is still sent, just without a
                                    // "feature" key.
                                    int featureCode = faceEngine.extractFaceFeature(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList.get(i), faceFeature);
                                    try {
                                        if (featureCode == ErrorInfo.MOK) {
                                            face.put("feature", Base64.encodeToString(faceFeature.getFeatureData(),Base64.DEFAULT));
                                        }
                                        face.put("img",img);
                                        face.put("faceRect",faceRect);
                                        // The age, gender and liveness lists are read at the same
                                        // index i as faceInfoList.
                                        face.put("age", ageInfoList.get(i).getAge());
                                        face.put("sex", genderInfoList.get(i).getGender());
                                        // Only LivenessInfo.ALIVE counts as alive. Any other
                                        // value is reported as false.
                                        face.put("isAlive", faceLivenessInfoList.get(i).getLiveness() == LivenessInfo.ALIVE);
                                        faceS.put(face);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (faceBitmap != null) {
                                    // Frees this face's bitmap before the next face converts the
                                    // frame again.
                                    faceBitmap.recycle();
                                }
                            }
                            // One message per pass carries all faces under the action "face".
                            HashMap<String,Object> par = new HashMap<>();
                            par.put("action","face");
                            par.put("faceS",faceS);
                            MouleUtil.succes(uzModuleContext,par,true);
                        } else {
                            LogUtil.logi("detectFaces error - " + code);
                        }
                    }
                }
            }
            // Reached once detectIng turns false, so the engine and camera are released on this
            // thread after its last pass.
            unInit();
        }
    }

    private void unInitEngine() {
        // Releases the engine only if init succeeded. afCode then holds the unInit result.
        if (afCode == ErrorInfo.MOK) {
            afCode = faceEngine.unInit();
        }
    }

    /**
     * Only stops the loop, or keeps a start that is still posted from running. Engine and camera
     * are released later by the detection thread.
     */
    public void onClean() {
        cleaned = true;
        detectIng = false;
    }

    private void unInit() {
        unInitEngine();
        // The null check covers a view cleaned before the posted start created the helper.
        // Clearing the field prevents a second release.
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
        }
    }

    /**
     * Sends a bare action message, such as "show" at start, over the same success channel as face
     * results.
     */
    public void callBack(String action) {
        HashMap<String,Object> backPar = new HashMap<>();
        backPar.put("action",action);
        MouleUtil.succes(uzModuleContext,backPar,true);
    }
}
