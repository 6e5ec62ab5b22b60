package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context (the engine is a host program and is not rebuilt):
 * the page's parameters of one call, and its callback. Each answer goes, in order, to whoever
 * made the context, until an answer deletes the callback.
 */
public class UZModuleContext {
    public interface Callback {
        void onAnswer(JSONObject ret, JSONObject err);
    }

    private final JSONObject params;
    private Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    private synchronized void answer(JSONObject ret, JSONObject err, boolean delete) {
        if (callback != null) {
            callback.onAnswer(ret, err);
        }
        if (delete) {
            callback = null;
        }
    }
}
