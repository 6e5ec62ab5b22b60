/*
 * Detects every face in a local image on a worker thread and reports, per face, its rectangle,
 * age, gender, liveness flag and, when extraction succeeds, a Base64 feature. run loads the
 * bitmap, builds its own engine with initEngine, detects faces, then runs process before reading
 * the age, gender, 3D-angle and liveness lists. Each exit sends exactly one callback, and
 * unInitEngine runs on the exits after a successful init. The engine lives only in this object,
 * apart from the module's shared one.
 */
package com.dorrobex.arcfacepublic;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrobex.arcfacepublic.Utils.LogUtil;
import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.arcsoft.face.AgeInfo;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.Face3DAngle;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.GenderInfo;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.util.ImageUtils;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectImgRunAble implements Runnable {
    private Context mContext;
    private UZModuleContext uzModuleContext;
    private UZModule uzModule;
    private FaceEngine faceEngine;
    /**
     * Holds the last init or unInit result; -1 until initEngine runs.
     */
    private int faceEngineCode = -1;

    public DetectImgRunAble(Context mContext, UZModule uzModule, UZModuleContext uzModuleContext) {
        this.mContext = mContext;
        this.uzModule = uzModule;
        this.uzModuleContext = uzModuleContext;
    }

    @Override
    public void run() {
        String imgPath = uzModuleContext.optString("imgPath");
        // imgPath is resolved through the module's makeRealPath; a null bitmap ends in "not found
        // img".
        Bitmap bitmap = UZUtility.getLocalImage(uzModule.makeRealPath(imgPath));
        if (bitmap != null) {
            // initEngine has already sent the error callback, so this path just returns.
            if (initEngine() != ErrorInfo.MOK) {
                return;
            }
            bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
            byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
            // w and h are read after alignment, so they match the BGR24 buffer passed to every
            // engine call below.
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            List<FaceInfo> faceInfoList = new ArrayList<>();
            int detectCode = faceEngine.detectFaces(bgr24, w, h, FaceEngine.CP_PAF_BGR24,faceInfoList);
            if (detectCode != ErrorInfo.MOK) {   //检测到异常
                errCallback(detectCode);
                unInitEngine();
                return;
            }
            if (faceInfoList.size() <= 0) {
                MouleUtil.error(uzModuleContext, "not found face");
                unInitEngine();
                return;
            }
            // process runs only after a successful detect with at least one face, and fills the
            // results that the four get calls read.
            detectCode = faceEngine.process(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList,
                    FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);
            if (detectCode != ErrorInfo.MOK) {   //检测到异常
                MouleUtil.error(uzModuleContext, "process error");
                unInitEngine();
                return;
            }
            List<AgeInfo> ageInfoList = new ArrayList<>();
            List<GenderInfo> genderInfoList = new ArrayList<>();
            List<Face3DAngle> face3DAngleList = new ArrayList<>();
            List<LivenessInfo> faceLivenessInfoList = new ArrayList<>();
            int ageCode = faceEngine.getAge(ageInfoList);
            int genderCode = faceEngine.getGender(genderInfoList);
            int face3DAngleCode = faceEngine.getFace3DAngle(face3DAngleList);
            int livenessCode = faceEngine.getLiveness(faceLivenessInfoList);
            LogUtil.logi("detected face: " + faceInfoList.size());
            // OR-ing the four codes gives a nonzero value whenever any code is nonzero, so one
            // failed getter fails the whole request.
            if ((ageCode | genderCode | face3DAngleCode | livenessCode) != ErrorInfo.MOK) {
                MouleUtil.error(uzModuleContext, "get face info error");
                unInitEngine();
                return;
            }
            JSONArray faceS = new JSONArray();
            // Results are matched by index: face i takes entry i from each attribute list, in
            // faceInfoList order.
            for (int i = 0; i < faceInfoList.size(); i++) {
                JSONObject face = new JSONObject();
                JSONObject img = new JSONObject();
                JSONObject faceRect = new JSONObject();
                try {
                    faceRect.put("left", faceInfoList.get(i).getRect().left);
                    faceRect.put("top", faceInfoList.get(i).getRect().top);
                    faceRect.put("right", faceInfoList.get(i).getRect().right);
                    faceRect.put("bottom", faceInfoList.get(i).getRect().bottom);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FaceFeature faceFeature = new FaceFeature();
                int featureCode = faceEngine.extractFaceFeature(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList.get(i), faceFeature);
                try {
                    // A failed extraction only omits the feature key; the face is still reported.
                    if (featureCode == ErrorInfo.MOK) {
                        face.put("feature", Base64.encodeToString(faceFeature.getFeatureData(), Base64.DEFAULT));
                    }
                    // img is always sent as an empty object.
                    face.put("img", img);
                    face.put("faceRect", faceRect);
                    face.put("age", ageInfoList.get(i).getAge());
                    face.put("sex", genderInfoList.get(i).getGender());
                    face.put("isAlive", faceLivenessInfoList.get(i).getLiveness() == LivenessInfo.ALIVE);
                    // faceS.put comes last in the try, so a JSON failure drops that face entirely.
                    faceS.put(face);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Success payload is {action:"face", faces:[...]}, sent even if some faces were
            // dropped.
            HashMap<String, Object> par = new HashMap<>();
            par.put("action", "face");
            par.put("faces", faceS);
            MouleUtil.succes(uzModuleContext, par, true);
        } else {
            MouleUtil.error(uzModuleContext, "not found img");
        }
        unInitEngine();
    }

    private int initEngine() {
        faceEngine = new FaceEngine();
        // Detection, recognition, age, gender, 3D angle and liveness are all enabled, since
        // process and extractFaceFeature in run request them.
        faceEngineCode = faceEngine.init(mContext, FaceEngine.ASF_DETECT_MODE_IMAGE, 1, 16, 10,
                FaceEngine.ASF_AGE | FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION |
                        FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);
        if (faceEngineCode != ErrorInfo.MOK)
            errCallback(faceEngineCode);
        return faceEngineCode;
    }


    /**
     * 销毁引擎
     */
    private void unInitEngine() {
        // The null check makes a second call, or a call with no engine, do nothing.
        if (faceEngine != null) {
            faceEngineCode = faceEngine.unInit();
            faceEngine = null;
        }
    }

    /**
     * SDK failures are sent as {errCode}, unlike the text errors used for other failures.
     */
    private void errCallback(int errCode) {
        HashMap<String, Object> par = new HashMap<>();
        par.put("errCode", errCode);
        MouleUtil.error(uzModuleContext, par, true);
    }

}
