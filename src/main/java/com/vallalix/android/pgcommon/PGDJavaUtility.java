/*
 * Static entry points that expose device identifiers, build and runtime facts, launch-intent
 * extras, process memory figures, clipboard, e-mail and share intents, and triggers for the sync
 * and HTTP services. Each public method hands its work to a helper or a platform API. Failures
 * become null, false, -1 or a placeholder string, and the exception goes through logError. Nearly
 * all of them read the context or activity from ContextHolder, so setContext has to run before the
 * identifier, referrer, memory, clipboard and intent methods can work.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import com.vallalix.android.common.JsonHttpService;
import com.vallalix.android.common.XGameSyncService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

// Most methods here wrap their work in a try-catch and return a fallback
// value instead of letting an exception escape to the caller.
public class PGDJavaUtility {

  /**
   * Stores the context first so that later ContextHolder reads succeed, then loads the advertising
   * ID. If storing the context throws, the load is skipped and only a log entry results.
   */
  public static void setContext(Context applicationContext) {
    try {
      ContextHolder.setContext(applicationContext);
      Identifiers.loadGooglePlayAdvertisingId(applicationContext);
    } catch (Throwable t) {
      logError("setContext", t);
    }
  }

  public static String getUDID() {
    String udid = null;
    try {
      // UDID caches its result in a static field, so repeated calls return the first ID found.
      // This method gives null only if that lookup throws.
      udid = UDID.getUDID();
    } catch (Throwable t) {
      logError("getUDID", t);
    }
    return udid;
  }
  
  /**
   * Not cached: each call builds a new UDID and asks again. It returns null on failure or when
   * neither hardware source passes UDID's checks.
   */
  public static String getHardwareUDID() {
    String udid = null;
    try {
      udid = UDID.getHardwareUDID();
    } catch (Throwable t) {
      logError("getHardwareUDID", t);
    }
    return udid;
  }
  
  public static String getIdentifiersJSON() {
    String identifiersJSON = null;
    try {
      // A fresh Identifiers is built from the stored context on every call.
      Identifiers identifiers = new Identifiers(ContextHolder.getContext());
      identifiersJSON = identifiers.getIdentifiersJson();
    } catch (Throwable t) {
      logError("getIdentifiersJSON", t);
    }
    return identifiersJSON;
  }
  
  public static boolean isAdvertisingIdTrackingEnabled() {
    boolean enabled = false;
    try {
      // A null advertising ID makes this chained call throw, so the method reports false until an
      // ID has been loaded.
      enabled = Identifiers.getGooglePlayAdvertisingId().isTrackingEnabled();
    } catch (Throwable t) {
      logError("isAdvertisingIdTrackingEnabled", t);
    }
    return enabled;
  }
  
  public static String getBuildVersionSdk() {
    String buildVersionSdk = null;
    try {
      // For example, SDK_INT 33 gives "ANDROID 33". The catch path returns "ANDROID ?" rather than
      // null.
      buildVersionSdk = "ANDROID " + Build.VERSION.SDK_INT;
    } catch (Throwable t) {
      logError("getBuildVersionSdk", t);
      buildVersionSdk = "ANDROID ?";
    }
    return buildVersionSdk;
  }

  public static String getBuildDevice() {
    String buildDevice = null;
    try {
      buildDevice = Build.DEVICE;
    } catch (Throwable t) {
      logError("getBuildDevice", t);
      buildDevice = "unknown";
    }
    return buildDevice;
  }

  public static String getReferrerUrl() {
    String url = null;
    try {
      // Creates a UserPreferences on each call. The result is null if the lookup throws.
      UserPreferences prefs = new UserPreferences(ContextHolder.getContext());
      url = prefs.getReferrerUrl();
    } catch (Throwable t) {
      logError("getReferrerUrl", t);
    }
    return url;
  }
  
  public static String getLaunchIntentStringExtra(String key) {
    try {
      // Reads a string extra from the Intent that started the current activity. It returns null
      // when there is no activity, no intent, no such key, or an error.
      Activity context = ContextHolder.getActivity();
      if (context != null) {
        Intent intent = context.getIntent();
        if (intent != null) {
          return intent.getStringExtra(key);
        }
      }
    } catch (Throwable t) {
      logError("getLaunchIntentStringExtra", t);
    }
    return null;
  }

  public static void removeLaunchIntentExtra(String key) {
    try {
      Activity context = ContextHolder.getActivity();
      if (context != null) {
        Intent intent = context.getIntent();
        if (intent != null) {
          // Edits the activity's intent in place, so later getLaunchIntentStringExtra calls for
          // the same key return null.
          intent.removeExtra(key);
        }
      }
    } catch (Throwable t) {
      logError("removeLaunchIntentExtra", t);
    }
  }
  
  public static void launchApplication(String fBundleId) {
    try {
      AndroidXPromoUtility.launchApplication(fBundleId);
    } catch (Throwable t) {
      logError("launchApplication", t);
    }
  }
  
  public static boolean isApplicationInstalled(String fBundleId) {
    boolean b = false;
    try {
      b = AndroidXPromoUtility.isApplicationInstalled(fBundleId);
    } catch (Throwable t) {
      logError("isApplicationInstalled", t);
    }
    return b;
  }
  
  public static String getBinarySignature() {
    // "unknown" is kept only when an exception occurs. If SignatureHelper finds no package info it
    // returns null, and that null is passed through.
    String signer = "unknown";
    try {
      Context context = ContextHolder.getContext();
      signer = SignatureHelper.getSignatureHash(context);
    } catch (Throwable t) {
      logError("getBinarySignature", t);
    }
    return signer;
  }

  public static long elapsedRealtime() {
    // -1 marks failure, because a real time since boot is never negative.
    long time = -1;
    try {
      time = SystemClock.elapsedRealtime();
    } catch (Throwable t) {
      logError("PGDJavaUtility: Error in getting elapsed real time.", t);
    }
    return time;
  }
  
  public static boolean isAmazonDevice() {
    boolean isAmz = false;
    try {
      // Exact, case-sensitive match on the manufacturer string. If MANUFACTURER is null the call
      // throws and the result is false.
      isAmz = Build.MANUFACTURER.equals("Amazon");
    } catch (Throwable t) {
      logError("PGDJavaUtility: Could not get manufacturer for device", t);
    }
    return isAmz;
  }
  
  public static boolean isART() {
    boolean isART = false;
    try {
      // Fast path: when the VM version property exists, a value beginning with "2" counts as ART.
      // For example, "2.1.0" gives true and "1.6.0" gives false.
      String vm = System.getProperty("java.vm.version");
      if (vm != null) {
          isART = vm.startsWith("2");
      } else {
          // Fallback when the property is missing: calls SystemProperties.get(key, default) by
          // reflection with "Dalvik" as the default. Either ART library name then counts as ART.
          Class<?> spClass = Class.forName("android.os.SystemProperties");
          String lib = (String) spClass.getMethod("get",
                  new Class<?>[] { String.class, String.class })
                  .invoke(spClass, new Object[] { "persist.sys.dalvik.vm.lib",
                          "Dalvik" });
          isART = "libart.so".equals(lib) || "libartd.so".equals(lib);
      }      
    } catch (Throwable t) {
      logError("PGDJavaUtility: Could not get runtime for device", t);
    }
    return isART;
  }
  
  public static String getMemoryInfoJson() {
    String mem = null;
    try {
      mem = getMemoryInfoJsonHelper();
    } catch (Throwable t) {
      logError("getMemoryInfoJson", t);
    }
    return mem;
  }
  
  private static String getMemoryInfoJsonHelper() {
    // Queries memory info for this process only, so minfo holds at most one entry and only
    // minfo[0] is read.
    int pid = android.os.Process.myPid();
    int[] pids = { pid };
    ActivityManager am = (ActivityManager)ContextHolder.getContext().
                                                    getSystemService(Context.ACTIVITY_SERVICE);
    Debug.MemoryInfo[] minfo = am.getProcessMemoryInfo(pids);
    JSONObject o = new JSONObject();
    if (minfo.length > 0) {
      
      // The switch below maps each index to a field, so adding or reordering a key needs a
      // matching case at the same index.
      String[] keys = { "dalvikPrivateDirty", "dalvikPss", "dalvikSharedDirty",
          "nativePrivateDirty", "nativePss", "nativeSharedDirty",
          "otherPrivateDirty", "otherPss", "otherSharedDirty",
          "otherDev","totalPrivateDirty", "totalPss", "totalSharedDirty" };

      for(int i = 0; i < keys.length; ++i) {
        // Each field read has its own try. A failing accessor records 0 for its key and the
        // remaining keys still fill in.
        try {
          switch(i) {
            case 0:
              safeAdd(o, keys[i], minfo[0].dalvikPrivateDirty);
              break;
            case 1:
              safeAdd(o, keys[i], minfo[0].dalvikPss);
              break;
            case 2:
              safeAdd(o, keys[i], minfo[0].dalvikSharedDirty);
              break;
            case 3:
              safeAdd(o, keys[i], minfo[0].nativePrivateDirty);
              break;
            case 4:
              safeAdd(o, keys[i], minfo[0].nativePss);
              break;
            case 5:
              safeAdd(o, keys[i], minfo[0].nativeSharedDirty);
              break;
            case 6:
              safeAdd(o, keys[i], minfo[0].otherPrivateDirty);
              break;
            case 7:
              safeAdd(o, keys[i], minfo[0].otherPss);
              break;
            case 8:
              safeAdd(o, keys[i], minfo[0].otherSharedDirty);
              break;
            case 9:
              safeAdd(o, keys[i], minfo[0].getOtherPss(2));
              break;
            case 10:
              safeAdd(o, keys[i], minfo[0].getTotalPrivateDirty());
              break;
            case 11:
              safeAdd(o, keys[i], minfo[0].getTotalPss());
              break;
            case 12:
              safeAdd(o, keys[i], minfo[0].getTotalSharedDirty());
              break;
          }
        } catch (Throwable t) {
          safeAdd(o, keys[i], 0);
        }
      }
    }
    // Null when the process query returned no entries, since then nothing was put into o.
    if (o.length() > 0) {
      return o.toString();
    } else {
      return null;
    }
  }
  
  /**
   * Swallows any exception from put so that one bad entry cannot abort the loop in the caller.
   */
  private static void safeAdd(JSONObject o, String key, int v) {
    try {
      o.put(key, v);
    } catch(Throwable t) {}
  }
  
  public static void syncFiles() {
    try {
      XGameSyncService.triggerSelf();
    } catch (Throwable t) {
      logError("syncFiles", t);
    }
  }
  
  public static void openDraftEmail(String to, String CC,
                                    String BCC, String subject, String body) {
    try {
      // Builds an ACTION_SEND intent typed message/rfc822. Each address argument is split on
      // newlines, so a two-line string becomes a two-element array. Null arguments are not added
      // at all.
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("message/rfc822");
      if (to != null)
        intent.putExtra(Intent.EXTRA_EMAIL, to.split("\n"));
      if (CC != null)
        intent.putExtra(Intent.EXTRA_CC, CC.split("\n"));
      if (BCC != null)
        intent.putExtra(Intent.EXTRA_BCC, BCC.split("\n"));
      if (subject != null)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (body != null)
        intent.putExtra(Intent.EXTRA_TEXT, body);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Any failure here, such as no stored activity or no installed app that handles the intent,
      // is only logged.
      ContextHolder.getActivity().startActivity(intent);
    } catch (Throwable t) {
      logError("openDraftEmail", t);
    }
  }
  
  public static void copyTextToClipBoard(String text) {
    int sdk = Build.VERSION.SDK_INT;
    // Older devices only offer the text ClipboardManager. Newer ones take a ClipData whose label
    // and content are both the copied text.
    if(sdk < Build.VERSION_CODES.HONEYCOMB) {
      android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
      clipboard.setText(text);
    } else {
      ClipboardManager clipboard = (ClipboardManager) ContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(text, text);
      clipboard.setPrimaryClip(clip);
    }
    String toastMessage = "Text copied. Use 'Paste' to add it to your messages!";
    Toast.makeText(ContextHolder.getContext(), toastMessage, Toast.LENGTH_SHORT).show();    
  }
  
  public static void openShareView(String subject, String body,
                       String filePath, String mimeType) {
    try {
      File attachment = null;
      
      // A null or empty filePath sends only the subject and body.
      if (filePath != null && filePath.length() != 0) {
        attachment = new File(filePath);
        // Files outside external storage are copied into a tmp folder there; for example, a file
        // in the app's internal data directory goes to <external>/tmp/<name>. The share then
        // carries a file URI to the copy, because other apps generally cannot read internal
        // storage. FileUtils.copyFile replaces an earlier copy with the same name.
        if (!attachment.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
          File dir = new File(Environment.getExternalStorageDirectory(), "tmp");
          dir.mkdirs();
          File copy = new File(dir, attachment.getName());
          FileUtils.copyFile(attachment, copy);
          attachment = copy;
        }
      }
      
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(mimeType);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (attachment != null) {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
      }
      // Wraps the intent in a chooser titled "Send using:" so the user picks the target app on
      // each share.
      ContextHolder.getActivity().startActivity(Intent.createChooser(intent, "Send using:"));
    } catch (Throwable t) {
      logError("openShareView", t);
    }
  }

  
  public static void triggerHttpService() {
    try {
      JsonHttpService.trigger();
    } catch (Throwable t) {
      logError("triggerHttpService", t);
    }
  }

  private static void logError(String where, Throwable t) {
    try {
      // PGLog.logx prints only in verbose mode. Any logging failure is swallowed so that no helper
      // can throw from inside its own catch block.
      PGLog.logx("PGDJavaUtility", "Error in method: " + where, t);
    } catch (Throwable t2) {
      // do nothing
    }
  }
}
