/*
 * Runs full JsonHttpService passes against a local HTTP server. Requests are written as files, and
 * the pass is started through PGDJavaUtility. The test waits on a replacement bridge to learn when
 * the worker is done. It checks the response files and statuses, that the requests folder is
 * emptied, and that one pass gives one native call.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGDJavaUtility;
import com.vallalix.android.stubs.LocalHttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpServiceTest {

    /** Stands in for the native side that reads the responses. */
    static class NativeBridge extends PGDHttpServiceBridge {
        /**
         * Counts notifications. A pass that notified once per file would show 2 here instead of 1.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Lets the test thread wait for the worker thread, which ends its pass by notifying.
         */
        final CountDownLatch called = new CountDownLatch(1);

        @Override
        public void onResponsesAvailable() {
            calls.incrementAndGet();
            called.countDown();
        }
    }

    private LocalHttpServer server;
    private File httpDir;
    private NativeBridge bridge = new NativeBridge();

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        httpDir = new File(activity.getFilesDir(), "Documents/http");
        // Installed as the bridge singleton, so notifications reach this object rather than native
        // code.
        PGDHttpServiceBridge.setSingleton(bridge);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void request(String name, String url) throws Exception {
        // The body {"level":3} is read back under "received" in the 200 response.
        String json = new JSONObject().put("url", url).put("body", new JSONObject().put("level", 3)).toString();
        FileUtils.writeStringToFile(new File(httpDir, "requests/" + name), json, "UTF-8");
    }

    private void runPass() throws Exception {
        PGDJavaUtility.triggerHttpService();
        // Idling the main looper delivers the broadcast. The pass itself runs on its own thread,
        // hence the latch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.called.await(10, TimeUnit.SECONDS));
        // Every request file is gone after a pass, whatever its outcome.
        assertEquals(0, new File(httpDir, "requests").list().length);
    }

    private JSONObject response(String name) throws Exception {
        return new JSONObject(FileUtils.readFileToString(new File(httpDir, "responses/" + name), "UTF-8"));
    }

    @Test
    public void requestsGetResponsesAndOneNativeCall() throws Exception {
        request("1.json", server.url("/json"));
        // The server does not serve /nowhere. The 404 is stored as a normal status, not as an
        // error.
        request("2.json", server.url("/nowhere"));

        runPass();

        JSONObject first = response("1.json");
        assertEquals(200, first.getInt("status"));
        assertEquals(3, new JSONObject(first.getString("body")).getJSONObject("received").getInt("level"));
        assertEquals(404, response("2.json").getInt("status"));
        assertEquals(2, new File(httpDir, "responses").list().length);
        assertEquals(1, bridge.calls.get());
    }

    @Test
    public void unreachableUrlGivesStatusZeroWithError() throws Exception {
        // The URL is taken before the server stops, so the POST goes to a port with nothing
        // listening.
        String url = server.url("/json");
        server.stop();
        request("1.json", url);

        runPass();

        JSONObject response = response("1.json");
        assertEquals(0, response.getInt("status"));
        // The error text is the exception's toString, which should name the failed connection.
        assertTrue(response.getString("error").contains("Connect"));
    }
}
