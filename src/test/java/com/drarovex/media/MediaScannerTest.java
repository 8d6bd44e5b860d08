/*
 * Checks that scanFiles passes every key of the JSON object to the media scanner as a path, with
 * its value as the MIME type. An empty type must arrive as null.
 */
package com.drarovex.media;

import static org.junit.Assert.assertEquals;

import com.drarovex.activity.VerdeActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Test
    public void scanFilesPassesEachPathAndAnEmptyTypeAsNull() throws Exception {
        // Launching the activity first lets its onCreate hand a context to the library before
        // scanning.
        Robolectric.buildActivity(VerdeActivity.class).setup();
        JSONObject files = new JSONObject()
                .put("/sdcard/Pictures/shot.png", "image/png")
                .put("/sdcard/Music/theme.ogg", "");

        new MediaScanner(42L).scanFiles(files);

        // Compared as sets, since JSONObject does not fix the order of its keys.
        assertEquals(new HashSet<String>(Arrays.asList("/sdcard/Pictures/shot.png", "/sdcard/Music/theme.ogg")),
                ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(new HashSet<String>(Arrays.asList("image/png", null)),
                ShadowMediaScannerConnection.getSavedMimeTypes());
    }
}
