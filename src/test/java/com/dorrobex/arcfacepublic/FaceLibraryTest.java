/*
 * Exercises addFace, getAllFace, delFace and compareAllFace on a library filled with generated
 * PNGs, each face a grey square on white from HostCase.png. The SDK is marked active before each
 * test so that FaceServer's engine can initialise. The checks also cover the messages for missing
 * or bad parameters.
 */
package com.dorrobex.arcfacepublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.arcsoft.face.FaceEngine;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FaceLibraryTest extends HostCase {
    @Before
    public void licence() {
        FaceEngine.activateForTest(true);
    }

    private JSONObject add(String name, String png) throws Exception {
        // Builds the JSON by concatenation, so name and png must not contain quotes. Base64 never
        // does.
        return answer("addFace", "{\"name\":\"" + name + "\",\"img\":{\"content\":\"" + png + "\"}}");
    }

    private JSONArray allFaces() throws Exception {
        return answer("getAllFace", "{}").getJSONArray("faces");
    }

    @Test
    public void addFaceRegistersAndGetAllFaceListsEach() throws Exception {
        assertEquals(0, allFaces().length());
        assertTrue(add("ann", png(0)).getBoolean("status"));
        assertTrue(add("bob", png(100)).getBoolean("status"));
        JSONArray faces = allFaces();
        assertEquals(2, faces.length());
        // Names are listed in sorted order, so ann comes first.
        assertEquals("ann", faces.getJSONObject(0).getString("name"));
        assertTrue(new File(faces.getJSONObject(1).getString("imgPath")).isFile());
    }

    @Test
    public void compareAllFaceFindsTheRegisteredFaceOfAFeature() throws Exception {
        add("ann", png(0));
        add("bob", png(100));
        // Bob's grey, detected again from a new file, gives a feature identical to the registered
        // one, hence a score of 1.
        String feature = detect(png(100)).getJSONObject(0).getString("feature");
        JSONObject top = answer("compareAllFace", "{\"feature\":\"" + feature + "\"}");
        assertEquals("bob", top.getString("name"));
        assertEquals(1.0, top.getDouble("score"), 1e-6);
        assertTrue(new File(top.getString("imgPath")).isFile());
        // a grey far from both faces matches none
        feature = detect(png(200)).getJSONObject(0).getString("feature");
        // Grey 200 scores below the match threshold against both registered faces.
        assertEquals("no found", answer("compareAllFace", "{\"feature\":\"" + feature + "\"}").getString("msg"));
        assertEquals("parameter error", answer("compareAllFace", "{}").getString("msg"));
    }

    @Test
    public void delFaceRemovesOneFace() throws Exception {
        add("ann", png(0));
        add("bob", png(100));
        assertTrue(answer("delFace", "{\"name\":\"ann\"}").getBoolean("status"));
        JSONArray faces = allFaces();
        assertEquals(1, faces.length());
        assertEquals("bob", faces.getJSONObject(0).getString("name"));
        assertEquals("need name", answer("delFace", "{}").getString("msg"));
        // Uses call rather than answer to read ret: a second delete of the same name answers with
        // status false.
        assertFalse(call("delFace", "{\"name\":\"ann\"}", 1).get(0)[0].getBoolean("status"));
    }

    @Test
    public void addFaceChecks() throws Exception {
        // before the licence the library has no engine
        FaceEngine.activateForTest(false);
        // Before activation the engine is missing and the add fails. After activation the same
        // name is accepted.
        assertEquals("add error", add("ann", png(0)).getString("msg"));
        FaceEngine.activateForTest(true);
        add("ann", png(0));
        // An empty name counts as missing.
        assertEquals("need name", add("", png(0)).getString("msg"));
        assertEquals("name is Exits", add("ann", png(100)).getString("msg"));
        assertEquals("need img", answer("addFace", "{\"name\":\"bob\"}").getString("msg"));
        // Base64 of no bytes: Robolectric's default graphics decode any other bytes to a blank bitmap
        assertEquals("img content error", add("bob", " ").getString("msg"));
        // png() with no greys is all white, so no face is found and the add fails.
        assertEquals("add error", add("bob", png()).getString("msg"));
        // Of all these attempts, only the first ann was registered.
        assertEquals(1, allFaces().length());
    }
}
