/*
 * Reads the whole local face library on a worker thread: it initialises FaceServer with the stored
 * context, asks getAllFace for a JSON array, and answers {faces} on success or "get AllFace error"
 * when the array is null.
 */
package com.dorrobex.arcfacepublic;

import android.content.Context;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.faceserver.FaceServer;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONArray;

public class GetAllFaceRunable implements Runnable {
    private UZModuleContext uzModuleContext;
    private Context mContext;


    public GetAllFaceRunable(UZModuleContext uzModuleContext, Context context) {
        this.uzModuleContext = uzModuleContext;
        this.mContext = context;
    }

    @Override
    public void run() {
        FaceServer.getInstance().init(mContext);
        JSONArray faces = FaceServer.getInstance().getAllFace();
        if (faces != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("faces", faces);
            MouleUtil.succes(uzModuleContext, par, true);
        } else {
            MouleUtil.error(uzModuleContext, "get AllFace error");
        }
    }
}
