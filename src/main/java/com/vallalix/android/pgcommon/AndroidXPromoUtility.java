/*
 * Looks up and launches other installed apps through the package manager of the context kept in
 * ContextHolder. setContext has to run before any other call, because each one reads getContext
 * and cannot work on a null context.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class AndroidXPromoUtility {
	/* 
	 * launchApplication()
	 * -- Launches the given package/app
	 */
   public static void launchApplication(String packageName) {
      Context context = getContext();
      PackageManager manager = context.getPackageManager();
      Intent intent = manager.getLaunchIntentForPackage(packageName);
      context.startActivity(intent);
   }
   
   public static boolean isApplicationInstalled(String packageName) {
   	// Flags 0 asks for the bare package info, since only presence matters here. A missing package
   	// becomes false through the null that getPackageInfo returns.
   	return getPackageInfo(packageName, 0) != null;
   }
   
   public static PackageInfo getPackageInfo(String packageName, int flags) {
   	PackageInfo packageInfo = null;
   	try {
         PackageManager packageManager = getContext().getPackageManager();
         packageInfo = packageManager.getPackageInfo(packageName, flags);
      } catch (NameNotFoundException e) {
      	
      }
   	return packageInfo;
   }
   
   public static void setContext(Context applicationContext) {
   	ContextHolder.setContext(applicationContext);
   }
   
   public static Context getContext() {
   	return ContextHolder.getContext();
   }
}
