package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * This is just a simple place to keep the Android context.
 */
public class ContextHolder {
	private static Context context = null;
	private static Activity activity = null;
	private static Application application = null;
	
	public static Context getContext() {
		return context;
	}
	
	public static Activity getActivity() {
		return activity;
	}
	
	public static Application getApplication() {
		return application;
	}
	
	/* 
	 * setContext()
	 * -- Stores the application context, and the activity if one is given.
	 */
	public static void setContext(Context context) {
		if (context != null) {
			// Only the application context is kept, so holding it cannot pin an activity.
			ContextHolder.context = context.getApplicationContext();
			if (ContextHolder.context instanceof Application) {
				ContextHolder.application = (Application) ContextHolder.context;
			}
			// The activity is checked on the argument, not on the application context, and stays
			// set until another activity is passed.
			if (context instanceof Activity) {
				ContextHolder.activity = (Activity) context;
			}
		}
	}
}

/*
 * ContextHolder.java
 * -- A local class to keep track of the main Android context.
 */
