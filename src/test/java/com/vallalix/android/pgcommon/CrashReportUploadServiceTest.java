/*
 * Tests CrashReportUploadService through its trigger broadcast. The upload URL comes from the
 * app's shared preferences, and crash files sit in Documents/crashes. Files named starting with
 * Crash_ are uploaded and then deleted, while notes.txt is left. With no URL nothing happens. A
 * 404 keeps the file and raises a per-path failure counter, which the test reads by reflection.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.stubs.LocalHttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportUploadServiceTest {

    private Application app;
    private LocalHttpServer server;
    private File crashes;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(VerdeActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        crashes = new File(app.getFilesDir(), "Documents/crashes");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setUrl(String url) {
        // The preferences file is named after the package. commit() writes synchronously, so the
        // service sees the URL at once.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("CrashReporterDestinationURL", url).commit();
    }

    private File crash(String name) throws Exception {
        File file = new File(crashes, name);
        FileUtils.writeStringToFile(file, "report " + name, "UTF-8");
        return file;
    }

    private void trigger() {
        app.sendBroadcast(new Intent(CrashReportUploadService.ACTION_TRIGGER));
    }

    /**
     * Polls up to 200 times at 50 ms (about 10 s), idling the main looper each time. It fails if
     * the condition still isn't met.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> errorCounts() throws Exception {
        // Reads the private static errorCounts map, keyed by absolute file path.
        Field field = CrashReportUploadService.class.getDeclaredField("errorCounts");
        field.setAccessible(true);
        return (Map<String, Integer>) field.get(null);
    }

    @Test
    public void uploadsEachCrashFileInTurnAndSkipsOtherNames() throws Exception {
        setUrl(server.url("/crashes"));
        final File first = crash("Crash_2026-12-01_0A.txt");
        final File second = crash("Crash_2026-12-02_0B.txt");
        File other = crash("notes.txt");

        trigger();

        // Uploads finish asynchronously, so the test waits until both files are deleted.
        waitFor(() -> !first.exists() && !second.exists());
        // The server records each uploaded body. A set ignores upload order.
        assertEquals(new HashSet<String>(Arrays.asList("report " + first.getName(), "report " + second.getName())),
                new HashSet<String>(server.crashes));
        assertTrue(other.exists());
    }

    @Test
    public void withNoUrlNothingHappensAndA404KeepsTheFileAndCountsAFailure() throws Exception {
        final File file = crash("Crash_0C.txt");

        // With no URL set, the trigger does nothing. After a short wait the file remains and no
        // failure is counted.
        trigger();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertTrue(file.exists());
        assertEquals(null, errorCounts().get(file.getAbsolutePath()));

        // The server answers /missing with a 404.
        setUrl(server.url("/missing"));
        trigger();

        waitFor(() -> errorCounts().containsKey(file.getAbsolutePath()));
        // One trigger against a 404 counts exactly one failure, keeps the file, and records
        // nothing on the server.
        assertEquals(Integer.valueOf(1), errorCounts().get(file.getAbsolutePath()));
        assertTrue(file.exists());
        assertTrue(server.crashes.isEmpty());
    }
}
