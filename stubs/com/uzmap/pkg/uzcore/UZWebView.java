package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app engine's web view (the engine is a host program and is not rebuilt): it
 * holds the Activity that shows the page, the window's container that module views go into, and
 * the app's settings for modules, as the app's config hands them to the engine.
 */
public class UZWebView {
    private final Activity activity;
    private final RelativeLayout window;
    private final Map<String, String> features = new HashMap<>();

    public UZWebView(Activity activity) {
        this.activity = activity;
        window = new RelativeLayout(activity);
        activity.setContentView(window);
    }

    public Activity getActivity() {
        return activity;
    }

    public RelativeLayout getWindow() {
        return window;
    }

    public void setFeatureValue(String moduleName, String key, String value) {
        features.put(moduleName + "/" + key, value);
    }

    public String getFeatureValue(String moduleName, String key) {
        return features.get(moduleName + "/" + key);
    }
}
