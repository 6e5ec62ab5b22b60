package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app engine's module base class (the engine is a host program and is not
 * rebuilt): the module's Activity, its paths, its settings and the window its views go into.
 */
public class UZModule {
    private final UZWebView webView;
    private final Map<String, RelativeLayout> frames = new HashMap<>();

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.getActivity();
    }

    /** The engine's fs:// paths lie under the app's files folder; a plain path stays as it is. */
    public String makeRealPath(String path) {
        if (path != null && path.startsWith("fs://")) {
            return new File(context().getFilesDir(), path.substring(5)).getPath();
        }
        return path;
    }

    /** A setting of the app's config for a module, such as its keys; null when it has none. */
    public String getFeatureValue(String moduleName, String key) {
        return webView.getFeatureValue(moduleName, key);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        webView.getWindow().addView(view, params);
    }

    /** One container a frame name, inside the window. The stand-in's page does not scroll, so fixed changes nothing. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String frameName, boolean fixed) {
        RelativeLayout frame = frames.get(frameName);
        if (frame == null) {
            frame = new RelativeLayout(context());
            webView.getWindow().addView(frame, new RelativeLayout.LayoutParams(-1, -1));
            frames.put(frameName, frame);
        }
        frame.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
