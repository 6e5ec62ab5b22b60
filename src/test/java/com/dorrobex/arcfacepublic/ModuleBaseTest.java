/*
 * Robolectric tests that run the module's jobs by name with JSON parameters through answer, and
 * check the JSON each job hands back while the stubbed face engine sits behind it. Most tests
 * first set the engine's static licence flag with FaceEngine.activateForTest(true), because the
 * stubbed engine's init answers NOT_ACTIVATED without it. The flag is static, so what a test sees
 * depends on its value when the test starts. The face tests detect the faces of a generated
 * picture and feed the resulting feature strings back into compareFace, so detection output
 * becomes comparison input.
 */
package com.dorrobex.arcfacepublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModuleBaseTest extends HostCase {
    @Test
    public void testReachesTheModule() throws Exception {
        assertTrue(answer("test", "{}").getBoolean("status"));
    }

    @Test
    public void initAnswersTheRefusedActivation() throws Exception {
        // Even with the licence flag set, init's errCode is neither MOK nor 90114. The compare
        // test below shows it is ACTIVATION_REFUSED, the only value the stub's activeOnline
        // returns.
        FaceEngine.activateForTest(true);
        int errCode = answer("init", "{}").getInt("errCode");
        assertNotEquals(ErrorInfo.MOK, errCode);
        assertNotEquals(90114, errCode);
    }

    @Test
    public void detectImgReadsTheImagePathOfTwoFaces() throws Exception {
        FaceEngine.activateForTest(true);
        JSONArray faces = detect(png(0, 100));
        assertEquals(2, faces.length());
        // In the stubbed engine, right is the first blank column after a run of face columns, and
        // bottom is one past the last face row. So this face's pixels span columns 50 to 79 and
        // rows 10 to 29.
        JSONObject rect = faces.getJSONObject(1).getJSONObject("faceRect");
        assertEquals(50, rect.getInt("left"));
        assertEquals(10, rect.getInt("top"));
        assertEquals(80, rect.getInt("right"));
        assertEquals(30, rect.getInt("bottom"));
        assertEquals(10, faces.getJSONObject(0).getJSONObject("faceRect").getInt("left"));
        // The stub's getLiveness yields -1 for every face, never LivenessInfo.ALIVE.
        assertFalse(faces.getJSONObject(0).getBoolean("isAlive"));
        assertFalse(faces.getJSONObject(0).getString("feature").equals(faces.getJSONObject(1).getString("feature")));
    }

    @Test
    public void compareFaceScoresOneForTheSameFaceAndLessForAnother() throws Exception {
        FaceEngine.activateForTest(true);
        JSONArray faces = detect(png(0, 100));
        String featureL = faces.getJSONObject(0).getString("feature"), featureR = faces.getJSONObject(1).getString("feature");
        // Identical bytes give a difference sum of 0, so the score is 1 - 0 / (255 * length) =
        // 1.0.
        assertEquals(1.0, compare(featureL, featureL).getDouble("score"), 1e-6);
        // A score under 0.8 means the two features' bytes differ by more than 0.2 * 255 = 51 on
        // average.
        assertTrue(compare(featureL, featureR).getDouble("score") < 0.8);
        // the engine is un-initialised after each compare, and init still reaches the licence server
        assertEquals(ErrorInfo.ACTIVATION_REFUSED, answer("init", "{}").getInt("errCode"));
    }

    @Test
    public void getImagePathWritesTheImage() throws Exception {
        // The picture travels as Base64 inside the JSON, and the job answers with the path of the
        // file it wrote.
        String imgPath = answer("getImagePath", "{\"imgBase64\":\"" + png(0) + "\"}").getString("imgPath");
        assertTrue(new File(imgPath).length() > 0);
    }

    @Test
    public void errorsOfTheImageJobs() throws Exception {
        // Base64 of no bytes: Robolectric's default graphics decode any other bytes to a blank bitmap
        assertEquals("can not turn to img", answer("getImagePath", "{\"imgBase64\":\" \"}").getString("msg"));
        // With imgBase64 absent the job stops at the parameter check. With it blank, it gets as
        // far as decoding.
        assertEquals("parameter error", answer("getImagePath", "{}").getString("msg"));
        // featureR is missing, so the job answers a parameter error before any comparison.
        assertEquals("parameter error", answer("compareFace", "{\"featureL\":\"AAEC\"}").getString("msg"));
        assertEquals("not found img", answer("detectImg", "{\"imgPath\":\"fs://none.png\"}").getString("msg"));
        // behind the licence the engine answers its own code
        assertEquals(ErrorInfo.NOT_ACTIVATED, answer("detectImg", "{\"imgPath\":\"" + imgPath(png(0)) + "\"}").getInt("errCode"));
        FaceEngine.activateForTest(true);
        // The asserted message shows that png() with no arguments gives a picture in which
        // detection finds no face.
        assertEquals("not found face", answer("detectImg", "{\"imgPath\":\"" + imgPath(png()) + "\"}").getString("msg"));
    }

    @Test
    public void jobsNeedThePhoneStatePermission() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // With {} compareFace would otherwise answer "parameter error", as the test above shows.
        // Getting "permission error" here means the permission check runs before the parameter
        // checks.
        for (String job : new String[]{"init", "detectImg", "compareFace", "openFaceDetect"}) {
            assertEquals("permission error", answer(job, "{}").getString("msg"));
        }
    }

    /**
     * The features are spliced into the JSON text unescaped, so they must contain no quote or
     * backslash.
     */
    private JSONObject compare(String featureL, String featureR) throws Exception {
        return answer("compareFace", "{\"featureL\":\"" + featureL + "\",\"featureR\":\"" + featureR + "\"}");
    }
}
