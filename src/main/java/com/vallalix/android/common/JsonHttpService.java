/*
 * Handles HTTP requests for native code through files. trigger() broadcasts an explicit intent to
 * this receiver. onReceive starts a worker thread that runs handleRequests while holding the class
 * lock, so two passes in one process never overlap. A pass reads each request file, POSTs its JSON
 * body with send, writes a response (or an errorResponse) and deletes the request. It notifies
 * native code once, at the end, if any response was written.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGLog;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the JSON requests that native code writes under Documents/http/requests, writes each
 * answer under Documents/http/responses with the same name, and tells native code when a pass
 * wrote any.
 */
public class JsonHttpService extends BroadcastReceiver {
    public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerJsonHttpService";

    private static void log(String message, Object... args) {
        PGLog.logf("JsonHttpService", message, args);
    }


    /**
     * Uses whatever context ContextHolder holds. The intent names this class, so it goes to this
     * receiver only.
     */
    public static void trigger() {
        Context context = ContextHolder.getContext();
        Intent intent = new Intent(ACTION_TRIGGER);
        intent.setClass(context, JsonHttpService.class);
        context.sendBroadcast(intent);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Saves the receiver's context first, so a later trigger() has a context to use.
        ContextHolder.setContext(context);
        if (ACTION_TRIGGER.equals(intent.getAction())) {
            log("onReceive: %s / %s", context.getPackageName(), intent.getAction());
            // The directory is resolved on the main thread and captured as final for the worker.
            final File httpDir = new File(context.getFilesDir(), "Documents/http");
            new Thread("jsonHttpServiceThread") {
                @Override
                public void run() {
                    // Locking on the class serialises passes, so two broadcasts close together
                    // never send the same request files twice at once.
                    synchronized (JsonHttpService.class) {
                        handleRequests(httpDir);
                    }
                }
            }.start();
        }
    }


    private void handleRequests(File httpDir) {
        // Only regular files whose names end in .json are picked up.
        File[] requests = new File(httpDir, "requests").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".json");
            }
        });
        // listFiles returns null when the requests folder is missing or unreadable. The pass then
        // ends with no notification.
        if (requests == null) {
            return;
        }
        // Requests are sent one at a time in path order. The order is lexicographic, so 10.json
        // goes before 2.json.
        Arrays.sort(requests);
        File responseDir = new File(httpDir, "responses");
        boolean wroteAny = false;
        for (File request : requests) {
            String response;
            // Any failure (bad JSON, a missing key, the network) still produces a response file
            // with the request's name.
            try {
                response = send(request).toString();
            } catch (Throwable t) {
                log("Failed to send request %s: %s", request.getAbsolutePath(), t);
                response = errorResponse(t);
            }
            try {
                // commons-io creates the responses folder if it is missing. wroteAny is set only
                // after a successful write.
                FileUtils.writeStringToFile(new File(responseDir, request.getName()), response, "UTF-8");
                wroteAny = true;
            } catch (Throwable t) {
                log("ERROR: Failed to write response for %s: %s", request.getAbsolutePath(), t);
            }
            // The request is deleted whether or not its response was written. The result of
            // delete() is ignored.
            request.delete();
        }
        if (wroteAny) {
            PGDHttpServiceBridge.notifyResponsesAvailable();
        }
    }

    /**
     * Expects {"url": ..., "body": {...}}, with body an object sent as application/json. Any HTTP
     * status counts as a result here, so a 404 gives {"status":404,"body":...}. Only an exception
     * leads to errorResponse.
     */
    private JSONObject send(File request) throws Exception {
        JSONObject json = new JSONObject(FileUtils.readFileToString(request, "UTF-8"));
        HttpPost post = new HttpPost(json.getString("url"));
        post.setEntity(new StringEntity(json.getJSONObject("body").toString(), ContentType.APPLICATION_JSON));
        HttpResponse response = new DefaultHttpClient().execute(post);
        return new JSONObject()
                .put("status", response.getStatusLine().getStatusCode())
                .put("body", EntityUtils.toString(response.getEntity(), "UTF-8"));
    }

    /**
     * Builds {"status":0,"error":...}. Status 0 is never a real HTTP code, so it marks a failure
     * with no answer. A JSONException becomes unchecked.
     */
    private static String errorResponse(Throwable t) {
        try {
            return new JSONObject().put("status", 0).put("error", t.toString()).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
