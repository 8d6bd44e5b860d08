/*
 * Connects Java code to a native peer. Static calls trigger the HTTP service and forward response
 * notifications to the instance registered with setSingleton, whose onResponsesAvailable is
 * native.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;

import com.vallalix.android.common.JsonHttpService;

public class PGDHttpServiceBridge {
	private final static String TAG = "PGDHttpServiceBridge";
	private static PGDHttpServiceBridge singleton = null;
	
	public static void setContext(Context applicationContext) {
		ContextHolder.setContext(applicationContext);
	}
	
	public static void setSingleton(PGDHttpServiceBridge inst) {
		singleton = inst;
	}
	
	public static void triggerHttpService() {
		// Errors are caught here and passed to PGLog.logx, so none propagate to the caller.
		try {
			JsonHttpService.trigger();
		} catch (Throwable e) {
			PGLog.logx(TAG, "Error in method: triggerHttpService", e);
		}
	}

	/*
	 * Current time in seconds since the epoch.
	 */
	public static int getCurrentServiceTime() {
		// Integer division truncates, so 5999 ms gives 5.
		return (int)(System.currentTimeMillis() / 1000);
	}
	
	/* 
	 * Implemented in native code; called when HTTP responses are ready.
	 */
	public native void onResponsesAvailable();
	
	public static void notifyResponsesAvailable() {
		try {
			// Notifications that arrive before setSingleton is called are dropped.
			if (singleton == null) {
				PGLog.log(TAG, "Can't call onResponsesAvailable - singleton is null");
			} else {
				singleton.onResponsesAvailable();
			}
		} catch (Throwable e) {
			PGLog.logx(TAG, "Can't call onResponsesAvailable", e);
		}
	}
}
