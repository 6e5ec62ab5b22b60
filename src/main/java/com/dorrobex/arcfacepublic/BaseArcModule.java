/*
 * Holds what every job of the module shares and answers engine failures the same way for all of
 * them. The constructor fills appId and appKey from the app's config before any call arrives.
 * Subclasses then run their work on the scheduled pool, use faceEngine for the SDK and keep at
 * most one detectView open.
 */
package com.dorrobex.arcfacepublic;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.detectView.DetectView;
import com.arcsoft.face.FaceEngine;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What the module's jobs share: the pool they run on, the engine that activates the SDK, the app's
 * keys for this module and the one open detect view.
 */
public class BaseArcModule extends UZModule {
    /**
     * Three threads, so up to three scheduled jobs run at once and any more wait in the queue.
     */
    protected ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(3);
    protected FaceEngine faceEngine = new FaceEngine();
    protected DetectView detectView;
    protected String appId, appKey;

    public BaseArcModule(UZWebView webView) {
        super(webView);
        // The keys come from the app's config for this module.
        appId = getFeatureValue("arcFacePublic", "appId");
        appKey = getFeatureValue("arcFacePublic", "appKey");
    }

    /**
     * Engine error codes go back as errCode, with msg when there is one.
     */
    protected void errCallback(UZModuleContext uzModuleContext, int errCode, String msg) {
        HashMap<String, Object> par = new HashMap<>();
        par.put("errCode", errCode);
        if (msg != null) {
            par.put("msg", msg);
        }
        // Passing true keeps the page's callback open, so an error does not end a call that keeps
        // answering.
        MouleUtil.error(uzModuleContext, par, true);
    }

    /**
     * Releases only this module's faceEngine; FaceServer creates and keeps its own engine.
     */
    protected void unInit() {
        faceEngine.unInit();
    }
}
