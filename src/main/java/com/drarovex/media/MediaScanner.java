package com.drarovex.media;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.objcproxy.AbstractObjCProxy;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaScanner extends AbstractObjCProxy {

    private static String TAG = "MediaScanner";

    public MediaScanner(long peer) {
        super(peer);
    }

    /**
     * Keys are file paths and values are MIME types; an empty JSON object scans zero files.
     */
    public void scanFiles(JSONObject files) throws JSONException {
        // Figure out how many files there are and allocate arrays accordingly.
        int jsonSize = 0;
        // The first pass only counts keys so both arrays can be sized exactly before filling them
        // in order.
        Iterator<String> it = files.keys();
        while (it.hasNext()) {
            it.next();
            jsonSize++;
        }
        String [] filenames = new String[jsonSize];
        String [] mimeTypes = new String[jsonSize];
        // Fill out the arrays from the objC parameters.
        int i = 0;
        // A fresh iterator is needed because the counting pass exhausted the first one; filenames
        // and mimeTypes stay index-aligned.
        it = files.keys();
        while (it.hasNext()) {
            filenames[i] = it.next();
            mimeTypes[i] = files.getString(filenames[i]);
            Log.v(TAG, "scanFile: filename[" + i + "]=" + filenames[i] + " mimeType " + mimeTypes[i]);
            if ("".equals(mimeTypes[i])) {
                // Don't pass an empty string to scanFile, it scans as leading to a failure.
                // Passing null does seem to be ok, although it gets a few warnings it works.
                mimeTypes[i] = null;
            }
            ++i;
        }
        // Actually kick off the scanning and use a null callback, we don't care when it finishes
        // or what the eventual mime type is.
        MediaScannerConnection.scanFile(VerdeActivity.getActivity(), filenames, mimeTypes, null);
    }

    public native String performSelector(long selector,
                                         String methodName,
                                         String parameterTypes,
                                         boolean inBackground);
}
