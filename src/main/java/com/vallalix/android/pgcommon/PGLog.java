package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class PGLog {
  /**
   * Null means not yet decided. It is computed once and then cached, except when the context is
   * missing, which leaves it null so a later call can retry.
   */
  private static Boolean verbose = null;

  /**
   * Verbose mode is enabled if the current build is 'debuggable'
   * or if the app version name contains "verbose".
   */
  public static boolean isVerbose() {
    try {
      if (verbose == null) {
        Context context = ContextHolder.getContext();
        if (context == null) {
          Log.e("PGGameLog_PGLog", "context is null");
          return false;
        }
        int appFlags = context.getApplicationInfo().flags;
        verbose = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
            // look for a name with verbose in it
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.contains("verbose");
      }
      return verbose;
    } catch (Throwable t) {
      // disable verbose mode if we get an exception
      verbose = false;
      return false;
    }
  }

  public static void log(String tag, String msg) {
    if (isVerbose()) {
      Log.d("PGGameLog_" + tag, msg);
    }
  }

  /**
   * If the format and arguments don't match, the raw format string is logged instead of throwing.
   */
  public static void logf(String tag, String fmt, Object... args) {
    if (isVerbose()) {
      String msg;
      try {
        msg = String.format(fmt, args);
      } catch (Exception e) {
        msg = fmt;
      }
      Log.d("PGGameLog_" + tag, msg);
    }
  }

  public static void logx(String tag, String msg, Throwable t) {
    if (isVerbose()) {
      Log.d("PGGameLog_" + tag, msg, t);
    }
  }
}
