/*
 * Stands in for the app engine around each test. It builds a fresh Robolectric Activity and web
 * view, grants every permission in the main manifest, registers two cameras, sets appId and appKey
 * from system properties (empty by default) and builds the module reflectively from the class in
 * module.json. call invokes jsmethod_<name> with a context whose callback appends {ret, err}
 * pairs, then waits for them. The image helpers chain getImagePath and detectImg.
 */
package com.dorrobex.arcfacepublic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import com.arcsoft.face.FaceEngine;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Does the app engine's part: an Activity showing the web view, the permissions the manifest asks
 * for granted as the user would, a back camera 0 and a front camera 1, the module settings, and the
 * module loaded by the class that module.json names. Calls go to jsmethod_&lt;name&gt; with a context of the page's parameters.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    protected Activity activity;
    protected UZWebView webView;
    protected ArcFacePublicModule module;

    @Before
    public void startHost() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        // Scans the manifest with a regex instead of parsing it, so it finds uses-permission
        // entries whose android:name is in double quotes.
        Matcher permission = Pattern.compile("uses-permission android:name=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        while (permission.find()) {
            shadowOf(activity.getApplication()).grantPermissions(permission.group(1));
        }
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing 0 is Android's back camera and 1 its front, so id 0 is back and id 1 is
            // front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Set before the module is built, because BaseArcModule's constructor reads them.
        webView.setFeatureValue("arcFacePublic", "appId", System.getProperty("appId", ""));
        webView.setFeatureValue("arcFacePublic", "appKey", System.getProperty("appKey", ""));
        JSONObject registration = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/module.json"))));
        // The class named in module.json must be ArcFacePublicModule or a subclass, or the cast
        // fails.
        module = (ArcFacePublicModule) Class.forName(registration.getString("class"))
                .getConstructor(UZWebView.class).newInstance(webView);
    }

    @After
    public void endLicence() {
        // Each test ends unactivated, so a test is unactivated unless its own @Before activates
        // the SDK.
        FaceEngine.activateForTest(false);
    }

    /** Each answer as {ret, err}, in order; waits for count answers, or millis at most, idling the UI loop. */
    protected static List<JSONObject[]> call(Object module, String method, String params, int count, long millis) throws Exception {
        // Synchronized because answers can arrive from pool threads while await reads the size.
        List<JSONObject[]> answers = Collections.synchronizedList(new ArrayList<>());
        UZModuleContext context = new UZModuleContext(new JSONObject(params), (ret, err) -> answers.add(new JSONObject[]{ret, err}));
        // Runs the method on the test thread, so its exceptions arrive wrapped in an
        // InvocationTargetException.
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        // Returns after count answers or the timeout, whichever comes first. A caller may get
        // fewer answers than it asked for.
        await(answers, count, millis);
        return answers;
    }

    protected static void await(List<?> answers, int count, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; answers.size() < count && System.currentTimeMillis() < end; ) {
            // Idling the main looper runs work posted to the UI thread, such as adding the view,
            // while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected List<JSONObject[]> call(String method, String params, int count) throws Exception {
        return call(module, method, params, count, 10000);
    }

    /** The first answer's ret, or its err when it has one. */
    protected JSONObject answer(String method, String params) throws Exception {
        JSONObject[] first = call(method, params, 1).get(0);
        // err wins when present, so error messages can be read directly.
        return first[1] != null ? first[1] : first[0];
    }

    /** Where getImagePath writes the image. */
    protected String imgPath(String png) throws Exception {
        // Sends the Base64 image and returns the path of the file it was written to.
        return answer("getImagePath", "{\"imgBase64\":\"" + png + "\"}").getString("imgPath");
    }

    /** The faces that detectImg finds in the image, read from the path getImagePath gives. */
    protected JSONArray detect(String png) throws Exception {
        return answer("detectImg", "{\"imgPath\":\"" + imgPath(png) + "\"}").getJSONArray("faces");
    }

    /** A white image, Base64 PNG, 23 pixels wider than a multiple of 40 (so alignment cuts it), with a 30x20 square of each given grey at x = 10 + 40i, y = 10. */
    protected static String png(int... greys) {
        // For greys {0, 100} the width is 103, with squares at x 10 to 39 and 50 to 79 and y 10 to
        // 29.
        int width = 40 * greys.length + 23, height = 40;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // i is the pixel's 40-wide column; (x - 10) % 40 < 30 keeps the first 30 pixels of
                // it. Division truncates toward zero, so x 0 to 9 would give i 0, and the x >= 10
                // test excludes them.
                int i = (x - 10) / 40;
                int grey = x >= 10 && i < greys.length && (x - 10) % 40 < 30 && y >= 10 && y < 30 ? greys[i] : 255;
                // Multiplying by 0x010101 copies the grey into red, green and blue, so 100 becomes
                // 0x646464.
                pixels[y * width + x] = 0xff000000 | grey * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 on one line so it fits inside a JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
