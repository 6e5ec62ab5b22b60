/*
 * Drives openFaceDetect and closeFaceDetect through the host with the SDK marked active, reaching
 * into the open view by reflection to get the camera its CameraHelper opened. Frames go in through
 * ShadowCamera's preview callback, and each test waits for the answer its frame produces; an
 * open's first answer is always the show action. Every test closes the view at the end, so the
 * next open does not find one already open.
 */
package com.dorrobex.arcfacepublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.camera.CameraHelper;
import com.dorrobex.arcfacepublic.detectView.DetectView;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

public class FaceDetectTest extends HostCase {
    @Before
    public void licence() {
        // JUnit runs HostCase's @Before first, so the module already exists when the SDK is marked
        // active. HostCase's @After clears the mark again.
        FaceEngine.activateForTest(true);
    }

    /** The camera that the open view's CameraHelper opened. */
    private Camera camera() throws Exception {
        // Reads the private fields cameraHelper and mCamera by name, so renaming either one breaks
        // these tests only when they run.
        Field helper = DetectView.class.getDeclaredField("cameraHelper");
        helper.setAccessible(true);
        Field camera = CameraHelper.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(helper.get(module.detectView));
    }

    /** A grey NV21 frame of the camera's preview size. */
    private static byte[] greyFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes 1.5 bytes per pixel, so a 320x240 frame is 115200 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 throughout gives a mid-grey luma and neutral chroma.
        Arrays.fill(nv21, (byte) 128);
        return nv21;
    }

    /** The first face answer for an NV21 frame: a grey background with a dark 40x30 square at 20, 10. */
    private JSONArray faces(List<JSONObject[]> answers, Camera camera) throws Exception {
        int width = camera.getParameters().getPreviewSize().width;
        byte[] nv21 = greyFrame(camera);
        // Sets luma to 20 in rows 10 to 39 and columns 20 to 59, making a block 40 wide and 30
        // tall. The chroma stays neutral.
        for (int y = 10; y < 40; y++) {
            Arrays.fill(nv21, y * width + 20, y * width + 60, (byte) 20);
        }
        // Counting the answers first picks out the one this frame produces, even when earlier
        // answers are already in the list.
        int before = answers.size();
        shadowOf(camera).invokePreviewCallback(nv21);
        await(answers, before + 1, 10000);
        return answers.get(before)[0].getJSONArray("faceS");
    }

    @Test
    public void openFaceDetectShowsTheViewAndAnswersTheFacesOfAFrame() throws Exception {
        // rect places the view, so y 20 becomes its top margin. cameraId 0 is the back camera that
        // HostCase registers.
        List<JSONObject[]> answers = call("openFaceDetect", "{\"rect\":{\"x\":10,\"y\":20,\"w\":320,\"h\":240},\"cameraId\":0}", 1);
        assertEquals("show", answers.get(0)[0].getString("action"));
        assertSame(webView.getWindow(), module.detectView.getParent());
        assertEquals(20, ((RelativeLayout.LayoutParams) module.detectView.getLayoutParams()).topMargin);
        Camera camera = camera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        JSONObject face = faces(answers, camera).getJSONObject(0);
        JSONObject rect = face.getJSONObject("faceRect");
        // The rectangle matches the drawn block, with right and bottom as exclusive ends: 20 + 40
        // = 60 and 10 + 30 = 40.
        assertEquals(20, rect.getInt("left"));
        assertEquals(10, rect.getInt("top"));
        assertEquals(60, rect.getInt("right"));
        assertEquals(40, rect.getInt("bottom"));
        // The Base64 feature decodes to 64 bytes.
        assertEquals(64, Base64.decode(face.getString("feature"), Base64.DEFAULT).length);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The face image is the whole frame at preview size, not a crop of the face.
        assertEquals(size.width, imgOf(face).getWidth());
        assertEquals(size.height, imgOf(face).getHeight());
        // a second open waits for the close
        assertEquals("openAlready", answer("openFaceDetect", "{}").getString("msg"));
        call("closeFaceDetect", "{}", 1);
    }

    @Test
    public void aFrameArrivingDuringAPassLeavesThatPassOnItsOwnFrame() throws Exception {
        List<JSONObject[]> answers = call("openFaceDetect", "{}", 1);
        Camera camera = camera();
        byte[] blank = greyFrame(camera);
        // the blank frame comes in just as the pass logs what it detected
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("detected face")) {
                    ShadowLog.stream = null;
                    shadowOf(camera).invokePreviewCallback(blank);
                }
            }
        };
        try {
            byte[] feature = Base64.decode(faces(answers, camera).getJSONObject(0).getString("feature"), Base64.DEFAULT);
            // 20 is the dark block's luma, while the blank frame is all 128, so the feature came
            // from the pass's own frame.
            assertEquals(20, feature[0]);
        } finally {
            // Restores logging even when the hook never fires, so later tests log normally.
            ShadowLog.stream = null;
        }
        call("closeFaceDetect", "{}", 1);
    }

    @Test
    public void closeFaceDetectReleasesTheCameraAndAllowsANewOpen() throws Exception {
        // fixedOn main with fixed true puts the view inside a frame, and that frame sits in the
        // window.
        call("openFaceDetect", "{\"fixedOn\":\"main\",\"fixed\":true}", 1);
        ViewGroup frame = (ViewGroup) module.detectView.getParent();
        assertSame(webView.getWindow(), frame.getParent());
        Camera camera = camera();
        assertTrue(answer("closeFaceDetect", "{}").getBoolean("status"));
        // Closing empties the frame before the answer arrives.
        assertEquals(0, frame.getChildCount());
        // The camera may be released after the answer, so the test polls for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(camera).isReleased() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(camera).isReleased());
        // Once the old view is gone, a new open answers show again.
        assertEquals("show", answer("openFaceDetect", "{}").getString("action"));
        call("closeFaceDetect", "{}", 1);
    }

    @Test
    public void faceOrientation90TurnsTheFaceImageAQuarter() throws Exception {
        List<JSONObject[]> answers = call("openFaceDetect", "{\"faceOrientation\":\"90\"}", 1);
        Camera camera = camera();
        Bitmap img = imgOf(faces(answers, camera).getJSONObject(0));
        // A quarter turn swaps the sides, so the image width equals the preview height.
        assertEquals(camera.getParameters().getPreviewSize().height, img.getWidth());
        assertEquals(camera.getParameters().getPreviewSize().width, img.getHeight());
        call("closeFaceDetect", "{}", 1);
    }

    @Test
    public void openFaceDetectChecks() throws Exception {
        // Without activation the view still shows. A second answer then carries NOT_ACTIVATED as
        // errCode in err.
        FaceEngine.activateForTest(false);
        List<JSONObject[]> answers = call("openFaceDetect", "{}", 2);
        assertEquals("show", answers.get(0)[0].getString("action"));
        assertEquals(ErrorInfo.NOT_ACTIVATED, answers.get(1)[1].getInt("errCode"));
        call("closeFaceDetect", "{}", 1);
        // With the camera permission revoked, open answers permission error instead of showing the
        // view.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("permission error", answer("openFaceDetect", "{}").getString("msg"));
    }

    private static Bitmap imgOf(JSONObject face) throws Exception {
        // The face's img.content holds the image bytes in Base64.
        return MouleUtil.byteToBitmap(Base64.decode(face.getJSONObject("img").getString("content"), Base64.DEFAULT));
    }
}
