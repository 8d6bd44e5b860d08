/*
 * Uploads crash report files one at a time to a URL kept in shared preferences. A broadcast,
 * either this class's own trigger action or a connectivity change that reports a connection,
 * stores the context and runs handleTrigger. That picks the matching file in Documents/crashes
 * with the fewest recorded failures and posts it on a background thread. A successful upload
 * deletes the file and broadcasts the trigger again so the next file follows, while a failure
 * raises that path's count in the static errorCounts map, which all receiver instances and upload
 * threads share.
 */
package com.vallalix.android.pgcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrashReportUploadService extends BroadcastReceiver {
    public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerCrashReportUploadService";
    private static final int MAX_ERRORS = 3;
    /**
     * Keys are absolute file paths and values are failed attempts, with an absent key counting as
     * 0. The map is static, so counts last only as long as the process.
     */
    private static final Map<String,Integer> errorCounts = Collections.synchronizedMap(new HashMap<String,Integer>());

    private static void log(String message, Object... args) {
        PGLog.logf("CrashReportUploadService", message, args);
    }


    /**
     * Inserts an intent into the Android main loop to cause the crash report upload service / trigger
     * to run.
     */
    public static void triggerSelf() {
        // Depends on ContextHolder already holding a context, which onReceive stores before any
        // upload thread can call this.
        Context context = getContext();
        Intent intent = new Intent(ACTION_TRIGGER);
        // Setting the class makes the broadcast explicit, so only this receiver gets it.
        intent.setClass(context, CrashReportUploadService.class);
        context.sendBroadcast(intent);
    }


    public static Context getContext() {
        return ContextHolder.getContext();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved first so the static getContext works later from the upload thread.
        ContextHolder.setContext(context);
        if (ACTION_TRIGGER.equals(intent.getAction())) {
            log("onReceive: %s / %s", context.getPackageName(), intent.getAction());
            handleTrigger();
        } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ) {
            // If the extra is missing, the default of false treats the broadcast as connected.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                log("onReceive: %s / %s", context.getPackageName(), intent.getAction());
                handleTrigger();
            }
        }
    }


    private String getDestinationUrl() {
        String encodedUrl = null;
        // Get the destination url from preferences, if present
        Context context = getContext();
        if (context != null) {
            // The preferences file is named after the package, and a missing key yields null,
            // which makes handleTrigger do nothing.
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            if (sp != null)
                encodedUrl = sp.getString("CrashReporterDestinationURL", null);
        }
        return encodedUrl;
    }




    private void handleTrigger() {
        String destinationUrl = getDestinationUrl();
        if (destinationUrl != null) {
            Context context = getContext();
            File crashDir = new File(context.getFilesDir(), "Documents/crashes");
            if (crashDir.exists()) {
                // Needs Crash_, then one or more of -, +, _, digits or uppercase A–F, then .txt,
                // so Crash_1A-2B.txt matches and lowercase hex does not.
                final String pattern = "Crash_[-+_0-9A-F]+[.]txt";
                FileFilter crashFileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isFile()) {
                            if (file.getName().matches(pattern))
                                return true;
                            else
                                log("Skipping file because name does not match regex (%s): %s", pattern, file.getAbsolutePath());
                        }
                        return false;
                    }
                };

                File candidate = null;
                int minErrors = -1;
                for (File f : crashDir.listFiles(crashFileFilter)) {
                    String path = f.getAbsolutePath();
                    Integer e = errorCounts.get(path);
                    e = e == null ? 0 : e.intValue();
                    // Strict less-than keeps the first listed file on ties; with counts a=2, b=0,
                    // c=0 it picks b.
                    if (candidate == null || e < minErrors) {
                        candidate = f;
                        minErrors = e;
                    }
                }

                // Once the lowest count reaches 3, nothing is uploaded, because counts are cleared
                // only after a successful upload.
                if (candidate != null && minErrors < MAX_ERRORS) {
                    startCrashFileUpload(candidate, destinationUrl);
                }
            }
        }
    }

    private void startCrashFileUpload(final File file, final String destinationUrl) {
        new Thread("uploadCrashFileThread") {
            @Override
            public void run() {
                // The class lock makes upload threads run one at a time, and the exists check
                // inside it skips a file that an earlier thread already uploaded and deleted.
                synchronized (CrashReportUploadService.class) {
                    if (file.exists()) {
                        String path = file.getAbsolutePath();
                        log("Uploading crash report file: %s", path);
                        if (uploadCrashFile(file, destinationUrl)) {
                            if (file.delete()) {
                                log("Successfully uploaded crash report file: %s", path);
                                errorCounts.remove(path);
                                // Triggering again uploads the next file, one per thread, until
                                // none are left or every file has reached the error limit.
                                triggerSelf();
                            } else {
                                log("ERROR: Failed to delete file after upload: %s", path);
                                // 1000 is far above MAX_ERRORS, so a file that cannot be deleted
                                // is never chosen as an upload that goes ahead.
                                errorCounts.put(path, 1000);
                            }
                        } else {
                            log("Failed to upload crash report file: %s", path);
                            // Locking the map makes the read and increment one step; a
                            // synchronized map locks on itself, so its other calls wait for this
                            // block.
                            synchronized (errorCounts) {
                                Integer e = errorCounts.get(path);
                                e = e == null ? 0 : e.intValue();
                                errorCounts.put(path, e+1);
                            }
                        }
                    }
                }
            }
        }.start();
    }


    private boolean uploadCrashFile(File file, String destinationUrl) {
        // Starts true and becomes false on a non-200 status (201 also counts as failure), on any
        // exception, or on a null argument.
        boolean result = true;
        if (file != null && destinationUrl != null) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(destinationUrl);
                FileEntity requestEntity = new FileEntity(file, "text/plain; charset=utf-8");
                request.setEntity(requestEntity);
                HttpResponse response = httpClient.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    result = false;
                }
            } catch (Throwable t) {
                log("Exception uploading crash report (%s): %s", file.getAbsolutePath(), t);
                result = false;
            } finally {
                // Runs whether execute returned or threw, so the client's connections are always
                // shut down.
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            log("Invalid args: file=%s destinationUrl=%s", file, destinationUrl);
            result = false;
        }
        return result;
    }
}
