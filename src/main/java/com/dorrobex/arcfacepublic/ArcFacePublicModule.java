/*
 * Exposes face features to the app's script layer: each jsmethod_ entry reads its arguments from
 * the UZModuleContext and answers through MouleUtil success or error callbacks. Activation, image
 * detection and listing the library run on the inherited scheduledThreadPool, while comparison,
 * library edits and path saving run on the calling thread. Camera detection keeps at most one
 * DetectView in the detectView field, so open and close must alternate. Local face-library calls
 * run FaceServer.getInstance().init before their lookup, registration or deletion. compareFace
 * builds a fresh engine into the shared faceEngine field and calls unInit afterwards.
 */
package com.dorrobex.arcfacepublic;

import android.Manifest;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RelativeLayout;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.Utils.PermissionsChecker;
import com.dorrobex.arcfacepublic.detectView.DetectView;
import com.dorrobex.arcfacepublic.faceserver.FaceServer;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceSimilar;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONObject;

public class ArcFacePublicModule extends BaseArcModule {
    public ArcFacePublicModule(UZWebView webView) {
        super(webView);
    }

    //==============================init方法================================

    /**
     * 测试方法
     *
     * @param uzModuleContext
     */
    public void jsmethod_test(final UZModuleContext uzModuleContext) {
        // Replies with a bare success and reads no arguments.
        MouleUtil.succes(uzModuleContext);
    }

    /**
     * init方法，用该APPID、APPKEY激活SDK
     *
     * @param uzModuleContext
     */
    public void jsmethod_init(final UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());
        if (checker.lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        // activeOnline runs on a pool thread, and the callback is sent from that thread rather
        // than the caller's.
        scheduledThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int activeCode = faceEngine.activeOnline(context(), appId, appKey);
                if (activeCode == ErrorInfo.MOK) {
                    MouleUtil.succes(uzModuleContext);
                } else if (activeCode == 90114) {//已激活
                    MouleUtil.succes(uzModuleContext);
                } else {
                    errCallback(uzModuleContext, activeCode, null);
                }
            }
        });
    }


    //==============================打开关闭摄像头==========================
    //打开人脸检测
    public void jsmethod_openFaceDetect(final UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());
        // Camera detection checks the whole PermissionsChecker.PERMISSIONS set, unlike init,
        // detectImg and compareFace, which check READ_PHONE_STATE alone.
        if (checker.lacksPermissions(PermissionsChecker.PERMISSIONS)) {
            MouleUtil.error(uzModuleContext, "permission error");
        } else if (detectView != null) {
            MouleUtil.error(uzModuleContext, "openAlready");
        } else {
            // Without rect the view fills its parent at 0,0. With {"w":300} only the width is
            // fixed and the height still fills.
            int windowWidth = RelativeLayout.LayoutParams.MATCH_PARENT, windowHeight = RelativeLayout.LayoutParams.MATCH_PARENT, windowLeft = 0, windowTop = 0;
            // Each rect key falls back on its own default; for example {"x":10,"y":20} keeps the
            // MATCH_PARENT size but offsets the view by 10 and 20 through the margins set below.
            JSONObject rect = uzModuleContext.optJSONObject("rect");
            if (rect != null) {
                windowWidth = rect.optInt("w", windowWidth);
                windowHeight = rect.optInt("h", windowHeight);
                windowLeft = rect.optInt("x", windowLeft);
                windowTop = rect.optInt("y", windowTop);
            }
            // The DetectView is handed this call's module context, and this method sends no
            // success callback of its own.
            detectView = new DetectView(context(), uzModuleContext);
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
            par.leftMargin = windowLeft;
            par.topMargin = windowTop;
            String framName = uzModuleContext.optString("fixedOn");
            boolean fixed = uzModuleContext.optBoolean("fixed");
            // An empty fixedOn attaches the view to the current window; a named frame is passed
            // along with the fixed flag.
            if (framName == null || TextUtils.equals("", framName)) {
                insertViewToCurWindow(detectView, par);
            } else {
                insertViewToCurWindow(detectView, par, framName, fixed);
            }
        }
    }

    //关闭人脸检测
    public void jsmethod_closeFaceDetect(final UZModuleContext uzModuleContext) {
        // Only an open view is cleaned, removed and cleared, and only then is success sent; with
        // no view open the method returns without a callback.
        if (detectView != null) {
            detectView.onClean();
            this.removeViewFromCurWindow(detectView);
            // Clearing the field is what lets openFaceDetect pass its already-open check next
            // time.
            detectView = null;
            MouleUtil.succes(uzModuleContext);
        }
    }


    //==============================图片识别======================================

    public void jsmethod_detectImg(final UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());
        if (checker.lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        // The runnable gets this module so it can resolve the imgPath argument with makeRealPath,
        // and it sends its own callback from the pool thread.
        scheduledThreadPool.execute(new DetectImgRunAble(context(), this, uzModuleContext));
    }

    //==============================人脸比对==========================

    /**
     * 两个人脸特征比较，返回相似度
     *
     * @param uzModuleContext
     */
    public void jsmethod_compareFace(final UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());
        if (checker.lacksPermissions(Manifest.permission.READ_PHONE_STATE)) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        String featureL, featureR;
        featureL = uzModuleContext.optString("featureL");
        featureR = uzModuleContext.optString("featureR");
        // Both features must be non-empty Base64 strings, else a parameter error is sent; the
        // unInit call at the end runs on every path.
        if (!TextUtils.isEmpty(featureL) && !TextUtils.isEmpty(featureR)) {
            byte[] feature1, feature2;
            feature1 = Base64.decode(featureL, Base64.DEFAULT);
            feature2 = Base64.decode(featureR, Base64.DEFAULT);
            // A new image-mode engine with detection and recognition replaces the inherited
            // faceEngine field for this comparison.
            faceEngine = new FaceEngine();
            int engineCode = faceEngine.init(context(),
                    FaceEngine.ASF_DETECT_MODE_IMAGE,
                    1,
                    16,
                    1,
                    FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
            if (engineCode == ErrorInfo.MOK) {
                FaceFeature faceFeature1 = new FaceFeature();
                FaceFeature faceFeature2 = new FaceFeature();
                faceFeature1.setFeatureData(feature1);
                faceFeature2.setFeatureData(feature2);
                FaceSimilar faceSimilar = new FaceSimilar();
                // The score is written into faceSimilar and returned as {score}; a failed init or
                // compare sends its code through errCallback instead.
                int compareCode = faceEngine.compareFaceFeature(faceFeature1, faceFeature2, faceSimilar);
                if (compareCode == ErrorInfo.MOK) {
                    HashMap<String, Object> par = new HashMap<>();
                    par.put("score", faceSimilar.getScore());
                    MouleUtil.succes(uzModuleContext, par, true);
                } else {
                    errCallback(uzModuleContext, compareCode, null);
                }
            } else {
                errCallback(uzModuleContext, engineCode, null);
            }
        } else {
            MouleUtil.paramterError(uzModuleContext);
        }
        unInit();
    }

    //==============================本地人脸库==========================
    //添加人脸

    /**
     * 用图片和名字注册到本地人脸库
     *
     * @param uzModuleContext
     */
    public void jsmethod_addFace(final UZModuleContext uzModuleContext) {
        JSONObject img = uzModuleContext.optJSONObject("img");
        String name = uzModuleContext.optString("name");
        // The name is validated before the image, so a missing or duplicate name fails before any
        // decoding.
        if (TextUtils.isEmpty(name)) {
            MouleUtil.error(uzModuleContext, "need name");
            return;
        }
        // FaceServer is initialised with the context before each library query, here before the
        // duplicate-name check.
        FaceServer.getInstance().init(context());
        if (FaceServer.getInstance().isNameExits(name)) {
            MouleUtil.error(uzModuleContext, "name is Exits");
            return;
        }
        if (img != null) {
            String imgContent = img.optString("content");
            // img.content carries Base64 image data; if it yields no bitmap the call fails with
            // "img content error" before registration.
            Bitmap bitmap = MouleUtil.byteToBitmap(Base64.decode(imgContent, Base64.DEFAULT));
            if (bitmap == null) {
                MouleUtil.error(uzModuleContext, "img content error");
                return;
            }
            // registerBitMap receives the bitmap's own width and height, and its boolean alone
            // decides between success and "add error".
            if (FaceServer.getInstance().registerBitMap(context(), bitmap, bitmap.getWidth(), bitmap.getHeight(), name)) {
                MouleUtil.succes(uzModuleContext);
            } else {
                MouleUtil.error(uzModuleContext, "add error");
            }
        } else {
            MouleUtil.error(uzModuleContext, "need img");
        }
    }

    //删除人脸

    /**
     * 根据名字删除本地人脸库中的人脸
     *
     * @param uzModuleContext
     */
    public void jsmethod_delFace(final UZModuleContext uzModuleContext) {
        String name = uzModuleContext.optString("name");
        if (TextUtils.isEmpty(name)) {
            MouleUtil.error(uzModuleContext, "need name");
            return;
        }
        FaceServer.getInstance().init(context());
        // A failed deletion calls error with a null message.
        if (FaceServer.getInstance().delByName(name)) {
            MouleUtil.succes(uzModuleContext);
        } else
            MouleUtil.error(uzModuleContext, null);
    }

    //获取所有人脸信息
    public void jsmethod_getAllFace(final UZModuleContext uzModuleContext) {
        // The runnable initialises FaceServer itself on the pool thread.
        scheduledThreadPool.execute(new GetAllFaceRunable(uzModuleContext, context()));
    }

    //根据图片base64获取imgPath
    public void jsmethod_getImagePath(final UZModuleContext uzModuleContext) {
        String imgBase64 = uzModuleContext.optString("imgBase64");
        if (TextUtils.isEmpty(imgBase64)) {
            MouleUtil.paramterError(uzModuleContext);
            return;
        }
        byte[] imgByte = Base64.decode(imgBase64, Base64.DEFAULT);
        // The data is rebuilt as a bitmap first, so input that is not an image is rejected before
        // anything is saved.
        Bitmap bitmap = MouleUtil.byteToBitmap(imgByte);
        if (bitmap == null) {
            MouleUtil.error(uzModuleContext, "can not turn to img");
        } else {
            // The path returned by saveBitmap is sent back as imgPath.
            String imgPath = MouleUtil.saveBitmap(bitmap);
            HashMap<String, Object> par = new HashMap<>();
            par.put("imgPath", imgPath);
            MouleUtil.succes(uzModuleContext, par, true);
        }
    }

    /**
     * Searches the local library with one Base64 feature, such as a feature field returned by
     * detectImg; getTopOfFaceLib's map is sent as-is, and null becomes "no found".
     */
    public void jsmethod_compareAllFace(final UZModuleContext uzModuleContext) {
        String feature = uzModuleContext.optString("feature");
        if (TextUtils.isEmpty(feature)) {
            MouleUtil.paramterError(uzModuleContext);
            return;
        }
        FaceServer.getInstance().init(context());
        HashMap<String, Object> topSimilar = FaceServer.getInstance().getTopOfFaceLib(Base64.decode(feature, Base64.DEFAULT));
        if (topSimilar != null) {
            MouleUtil.succes(uzModuleContext, topSimilar, true);
        } else {
            MouleUtil.error(uzModuleContext, "no found");
        }
    }
}
