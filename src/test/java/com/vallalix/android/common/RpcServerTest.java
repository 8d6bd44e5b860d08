/*
 * Talks to RpcServer as the QA tool would. Each request is an explicit broadcast with a request
 * id, a reply component, a method and JSON arguments. The replies are the broadcasts aimed at the
 * QA tool's package: an ACK first, then a RESPONSE or ERROR. The tests cover files.list, files.do
 * batches with stopOnFailure, sleep, kill and an unknown method. A QA tool signed with another
 * certificate must get no reply at all.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RpcServerTest {

    /**
     * Package that replies are addressed to; setUp installs it with the app's own signatures.
     */
    private static final String QA_TOOL = "com.vallalix.android.qatool";
    private Application app;
    private File files;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        // Robolectric installs the app unsigned: give it its signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("app certificate".getBytes("UTF-8")) };
        // The QA tool gets exactly the signatures read back from the app's package, so the
        // signature check passes by default.
        installQaTool(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
    }

    /**
     * The last test calls this again with a different certificate.
     */
    private void installQaTool(Signature[] signatures) {
        PackageInfo qaTool = new PackageInfo();
        qaTool.packageName = QA_TOOL;
        qaTool.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(qaTool);
    }

    /** Sends a request as the QA tool does and returns the replies that reach the QA tool. */
    private List<Intent> call(String method, JSONObject json) throws Exception {
        send(method, json);
        // Polls up to 100 times, 50 ms apart (about 5 s), until more than one reply arrives: the
        // ACK plus the answer. After that it returns whatever has come.
        for (int i = 0; i < 100; i++) {
            List<Intent> replies = replies();
            if (replies.size() > 1) {
                return replies;
            }
            Thread.sleep(50);
        }
        return replies();
    }

    /**
     * The extras give the server all it needs to answer: who to reply to, the request id, and the
     * method with its JSON text. Idling the main looper delivers the broadcast.
     */
    private void send(String method, JSONObject json) {
        app.sendBroadcast(new Intent().setClassName(app, RpcServer.class.getName())
                .putExtra("req_id", "req-1")
                .putExtra("reply.packageName", QA_TOOL)
                .putExtra("reply.className", QA_TOOL + ".ReplyReceiver")
                .putExtra("request.method", method)
                .putExtra("request.json", json.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> replies() {
        List<Intent> replies = new ArrayList<Intent>();
        // Works on a copy, since replies may still arrive while polling.
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            // Drops the test's own request, whose component is in the app's package, and keeps
            // only intents for the QA tool.
            if (intent.getComponent() != null && QA_TOOL.equals(intent.getComponent().getPackageName())) {
                replies.add(intent);
            }
        }
        return replies;
    }

    private JSONObject response(List<Intent> replies) throws Exception {
        // The first reply must be the ACK. The last must be the RESPONSE, echoing req_id and
        // carrying the result as JSON text.
        assertEquals("com.vallalix.android.rpc.ACK", replies.get(0).getAction());
        Intent response = replies.get(replies.size() - 1);
        assertEquals("com.vallalix.android.rpc.RESPONSE", response.getAction());
        assertEquals("req-1", response.getStringExtra("req_id"));
        return new JSONObject(response.getStringExtra("response.json"));
    }

    /**
     * putOpt leaves out dst when it is null, as for delete.
     */
    private static JSONObject op(String op, String file, String dst) throws Exception {
        return new JSONObject().put("op", op).put("file", file).putOpt("dst", dst);
    }

    @Test
    public void filesListAcksThenAnswersWithTheTree() throws Exception {
        // commons-io creates saves/slot1 on the way.
        FileUtils.writeStringToFile(new File(files, "saves/slot1/game.dat"), "x", "UTF-8");

        JSONObject result = response(call("files.list",
                new JSONObject().put("path", "{internal}files/saves").put("recursive", true)));

        // The result maps the folder's absolute path to a nested object. Subfolders are objects
        // and files map to JSON null.
        JSONObject tree = result.getJSONObject("result").getJSONObject(new File(files, "saves").getAbsolutePath());
        assertTrue(tree.getJSONObject("slot1").isNull("game.dat"));
    }

    @Test
    public void filesDoCopiesMovesAndDeletes() throws Exception {
        FileUtils.writeStringToFile(new File(files, "a.txt"), "a", "UTF-8");
        // Copy a to b, move b to c, delete a. Afterwards only c.txt exists, holding "a".
        JSONArray ops = new JSONArray()
                .put(op("copy", "{internal}files/a.txt", "{internal}files/b.txt"))
                .put(op("move", "{internal}files/b.txt", "{internal}files/c.txt"))
                .put(op("delete", "{internal}files/a.txt", null));

        JSONObject result = response(call("files.do", new JSONObject().put("operations", ops)));

        assertTrue(result.toString(), result.getBoolean("success"));
        assertFalse(new File(files, "a.txt").exists());
        assertFalse(new File(files, "b.txt").exists());
        assertEquals("a", FileUtils.readFileToString(new File(files, "c.txt"), "UTF-8"));
    }

    @Test
    public void anUnknownOpFailsTheBatchAndStopOnFailureStopsIt() throws Exception {
        FileUtils.writeStringToFile(new File(files, "a.txt"), "a", "UTF-8");
        // shred is not a known op. By default the first failure stops the batch, so the delete
        // never runs and one result comes back.
        JSONArray ops = new JSONArray()
                .put(op("shred", "{internal}files/a.txt", null))
                .put(op("delete", "{internal}files/a.txt", null));

        JSONObject stopped = response(call("files.do", new JSONObject().put("operations", ops)));
        assertFalse(stopped.getBoolean("success"));
        assertEquals(1, stopped.getJSONArray("operations").length());
        assertTrue(new File(files, "a.txt").exists());

        // Clearing the recorded broadcasts stops the first call's ACK and RESPONSE from being read
        // again.
        shadowOf(app).clearBroadcastIntents();
        // With stopOnFailure false the delete still runs and succeeds, yet the batch still reports
        // failure.
        JSONObject goneOn = response(call("files.do",
                new JSONObject().put("operations", ops).put("stopOnFailure", false)));
        assertFalse(goneOn.getBoolean("success"));
        assertTrue(goneOn.getJSONArray("operations").getJSONObject(1).getBoolean("success"));
        assertFalse(new File(files, "a.txt").exists());
    }

    @Test
    public void sleepKillAndAnUnsupportedMethod() throws Exception {
        assertTrue(response(call("sleep", new JSONObject().put("millis", 10))).getBoolean("success"));

        shadowOf(app).clearBroadcastIntents();
        // An unknown method answers with an ERROR intent as the second reply, with its text in the
        // message extra.
        Intent error = call("format.disk", new JSONObject()).get(1);
        assertEquals("com.vallalix.android.rpc.ERROR", error.getAction());
        assertTrue(error.getStringExtra("message").contains("Unsupported RPC method"));

        shadowOf(app).clearBroadcastIntents();
        // kill still answers. The looper is idled again before checking, so work posted to the
        // main thread has run.
        response(call("kill", new JSONObject()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aSenderSignedWithAnotherKeyGetsNothing() throws Exception {
        // The QA tool now has a certificate that differs from the app's, so no broadcast, not even
        // the ACK, may reach it.
        installQaTool(new Signature[] { new Signature("other certificate".getBytes("UTF-8")) });

        send("sleep", new JSONObject().put("millis", 10));

        assertTrue(replies().isEmpty());
    }
}
