/*
 * Checks the identifiers that PGDJavaUtility exposes. The UDID comes from the Android ID or a
 * generated, saved value. The hardware UDID comes from the device id or the serial. The
 * identifiers JSON holds the Android ID, an android_odin value, the advertising id and an
 * attribution id read from another app's content provider.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersTest {

    private static final String ANDROID_ID = "a1b2c3d4e5f60708";
    private VerdeActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // UDID keeps its own context, so it is set for each test.
        UDID.setContext(activity);
    }

    /** The attribution provider of another installed app; it keeps the cursor that it hands out. */
    public static class AttributionProvider extends ContentProvider {
        /**
         * Kept static so the test can check afterwards that the reader closed it.
         */
        static MatrixCursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Expects a one-column projection and returns one row with attribution-1 in it.
            cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "attribution-1" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void setAndroidId(String id) {
        // Writes the Android ID into Robolectric's secure settings.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void udidIsTheAndroidIdUnlessOneIsSaved() {
        setAndroidId(ANDROID_ID);
        assertEquals(ANDROID_ID, PGDJavaUtility.getUDID());

        // A saved generated UDID overrides the Android ID. UDID's context is set again before
        // reading.
        new UserPreferences(activity).setGeneratedUDID("ff0011");
        UDID.setContext(activity);
        assertEquals("ff0011", PGDJavaUtility.getUDID());
    }

    @Test
    public void knownBadIdsFallThroughToAGeneratedUdidThatIsSaved() {
        // Both Android ID values must be rejected. The saved UDID is cleared first, so each round
        // generates a fresh one.
        for (String bad : new String[] { "9774d56d682e549c", "0000000000000000" }) {
            new UserPreferences(activity).setGeneratedUDID(null);
            setAndroidId(bad);

            String udid = new UDID().getID();

            // Generated format: ff followed by 32 lowercase hex digits, 34 characters in all, and
            // it is also saved.
            assertTrue(udid, udid.matches("ff[0-9a-f]{32}"));
            assertEquals(udid, new UserPreferences(activity).getGeneratedUDID());
        }
    }

    @Test
    public void hardwareUdidIsTheImeiWithPhoneStatePermissionElseTheSerial() {
        // Build.SERIAL is static final, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12345");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");
        assertEquals("356938035643809", PGDJavaUtility.getHardwareUDID());

        // Without READ_PHONE_STATE the device id can't be used and the serial is returned instead.
        phone.setReadPhoneStatePermission(false);
        assertEquals("R58M12345", PGDJavaUtility.getHardwareUDID());
    }

    @Test
    public void identifiersJsonHoldsTheAndroidIdItsOdinAndTheAdvertisingId() throws Exception {
        setAndroidId(ANDROID_ID);
        // Waits up to 100 × 50 ms, since the advertising id may not be ready at once.
        for (int i = 0; i < 100 && Identifiers.getGooglePlayAdvertisingId().getId() == null; i++) {
            Thread.sleep(50);
        }

        JSONObject json = new JSONObject(PGDJavaUtility.getIdentifiersJSON());

        assertEquals(ANDROID_ID, json.getString("android_id"));
        // Fixed expected android_odin value for this Android ID.
        assertEquals("c0da52382cb0ee5ee77c8b543ff46ab0ee2800c4", json.getString("android_odin"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), json.getString("asid"));
        assertTrue(PGDJavaUtility.isAdvertisingIdTrackingEnabled());
    }

    @Test
    public void theAttributionIdIsReadAndItsCursorClosed() throws Exception {
        // Registers the provider under the attribution URI's authority, so the query reaches it.
        Robolectric.setupContentProvider(AttributionProvider.class,
                Identifiers.FACEBOOK_ATTRIBUTION_ID_CONTENT_URI.getAuthority());

        JSONObject json = new JSONObject(PGDJavaUtility.getIdentifiersJSON());

        assertEquals("attribution-1", json.getString("fb_attribution_id"));
        // The reader must close the cursor once it has read the value.
        assertTrue(AttributionProvider.cursor.isClosed());
    }
}
