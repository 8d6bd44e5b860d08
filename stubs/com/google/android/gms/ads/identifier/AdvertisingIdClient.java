/*
 * Stand-in for the Google Play services advertising ID client, which Identifiers finds by
 * reflection. It is not the real service: it gives one random ID for the process, with ad tracking
 * not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Unlike the real call, allowed on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {

        public String getId() {
            return PROCESS_ID;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
