/*
 * Exercises the static helpers of PGDJavaUtility under Robolectric, with each test starting from a
 * freshly set-up VerdeActivity whose launch intent carries a push_payload extra. The helpers take
 * no activity argument, yet the tests check their effects on that activity's intent, package
 * manager, started activities, clipboard and toasts. One test swaps in a memory-reporting activity
 * manager shadow through its Config annotation, and another changes a JVM system property and then
 * restores it.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;

import com.drarovex.activity.VerdeActivity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PGDJavaUtilityTest {

    /**
     * Rebuilt before every test, so extras removed or activities started in one test do not carry
     * into the next.
     */
    private VerdeActivity activity;

    /** Robolectric's activity manager service gives no process memory: this one gives some. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // The three sizes are distinct powers of two, so the expected totalPss of 7 (1 + 2 +
            // 4) can only come from adding each size exactly once.
            info.dalvikPss = 1;
            info.nativePss = 2;
            info.otherPss = 4;
            return new Debug.MemoryInfo[] { info };
        }
    }

    /**
     * The push_payload extra of gift:42 is what launchIntentExtrasAreReadThenRemoved reads and
     * then removes.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VerdeActivity.class,
                new Intent().putExtra("push_payload", "gift:42")).setup().get();
    }

    @Test
    @Config(shadows = ShadowMemoryActivityManager.class)
    public void deviceFacts() throws Exception {
        assertEquals("ANDROID 35", PGDJavaUtility.getBuildVersionSdk());
        assertEquals(Build.DEVICE, PGDJavaUtility.getBuildDevice());
        assertFalse(PGDJavaUtility.isAmazonDevice());
        // The first check runs with Robolectric's default manufacturer, and after this call
        // isAmazonDevice must follow the changed value.
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(PGDJavaUtility.isAmazonDevice());
        // Moves Robolectric's clock forward, and the equality on the next line needs the clock to
        // stay still between the two reads.
        SystemClock.sleep(1500);
        assertEquals(SystemClock.elapsedRealtime(), PGDJavaUtility.elapsedRealtime());
        JSONObject memory = new JSONObject(PGDJavaUtility.getMemoryInfoJson());
        // The JSON must hold 13 fields in all, with nativePss passed through unchanged and
        // totalPss equal to the 7 summed from the shadow.
        assertEquals(13, memory.length());
        assertEquals(2, memory.getInt("nativePss"));
        assertEquals(7, memory.getInt("totalPss"));
        String vm = System.getProperty("java.vm.version");
        // The property is global to the JVM, so the finally block restores the old value even when
        // the assertion fails, and later tests are not affected.
        try {
            System.setProperty("java.vm.version", "2.1.0");
            assertTrue(PGDJavaUtility.isART());
        } finally {
            System.setProperty("java.vm.version", vm);
        }
    }

    @Test
    public void launchIntentExtrasAreReadThenRemoved() {
        assertEquals("gift:42", PGDJavaUtility.getLaunchIntentStringExtra("push_payload"));

        PGDJavaUtility.removeLaunchIntentExtra("push_payload");

        assertNull(PGDJavaUtility.getLaunchIntentStringExtra("push_payload"));
        // The removal must reach the activity's own intent, so a read through the activity finds
        // the extra gone.
        assertFalse(activity.getIntent().hasExtra("push_payload"));
    }

    @Test
    public void otherAppsAreFoundAndLaunched() {
        ComponentName main = new ComponentName("com.vallalix.android.othergame", "com.vallalix.android.othergame.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives the other package an activity that answers MAIN in the LAUNCHER category; nogame
        // gets none and must read as not installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(PGDJavaUtility.isApplicationInstalled("com.vallalix.android.othergame"));
        assertFalse(PGDJavaUtility.isApplicationInstalled("com.vallalix.android.nogame"));

        PGDJavaUtility.launchApplication("com.vallalix.android.othergame");
        // The started intent is read from the application's shadow and must name the registered
        // main component.
        assertEquals(main, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void binarySignatureIsTheMd5OfEachSignature() throws Exception {
        PackageInfo own = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Two signatures replace the package's own, and the expected result joins their MD5 hex
        // digests with a comma, in array order.
        own.signatures = new Signature[] {
                new Signature("app certificate".getBytes("UTF-8")),
                new Signature("upgrade certificate".getBytes("UTF-8")) };

        assertEquals("77dd05b648184b2ca5e7d9c70b9a390d,0a249028b6810f486dbb0673bd5e4bdf",
                PGDJavaUtility.getBinarySignature());
    }

    @Test
    public void draftEmailSplitsAddressesAndLeavesNullFieldsOut() {
        // The arguments are to, cc, bcc, subject and body: the to string holds two addresses split
        // on the newline, and cc and body are null.
        PGDJavaUtility.openDraftEmail("a@example.com\nb@example.com", null, "c@example.com", "Hi", null);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "c@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A null field must leave no extra at all.
        assertFalse(mail.hasExtra(Intent.EXTRA_CC));
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareViewAttachesACopyUnderExternalStorage() throws Exception {
        File shot = new File(activity.getFilesDir(), "shot.png");
        FileUtils.writeStringToFile(shot, "png", "UTF-8");

        PGDJavaUtility.openShareView("Look", "My score", shot.getAbsolutePath(), "image/png");

        // The share intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment is a copy under external storage's tmp folder with the same file name,
        // and its content of png shows the bytes were copied and not only the path.
        File copy = new File(Environment.getExternalStorageDirectory(), "tmp/shot.png");
        assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("png", FileUtils.readFileToString(copy, "UTF-8"));
    }

    @Test
    public void copyTextToClipBoardSetsTheClipAndShowsAToast() {
        PGDJavaUtility.copyTextToClipBoard("FRIEND-CODE-7");

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals("FRIEND-CODE-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied. Use 'Paste' to add it to your messages!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installReferrerIsSavedReadAndRemoved() {
        UserPreferences preferences = new UserPreferences(activity);
        // The referrer is stored from an intent's referrer extra, and getReferrerUrl reads the
        // same stored value back without being handed the preferences.
        preferences.setReferrerUrl(new Intent().putExtra("referrer", "utm_source=friend"));
        assertEquals("utm_source=friend", PGDJavaUtility.getReferrerUrl());

        // After removal the getter yields null.
        preferences.removeInstallReferrer();
        assertNull(PGDJavaUtility.getReferrerUrl());
    }
}
