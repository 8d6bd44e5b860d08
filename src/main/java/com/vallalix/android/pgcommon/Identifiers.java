/*
 * Gathers device and account identifiers by reading each one from its platform service. Most
 * values pass through filters that turn placeholder or malformed values into null, and
 * getIdentifiersJson packs the non-null ones into one JSON string. Most getters catch failures and
 * return null, so a missing permission or service drops only that entry. The advertising id is
 * fetched on a background thread into a shared volatile static, and until that thread finishes,
 * readers get the AdvertisingId.NULL placeholder. A generated UDID is kept through a lazily
 * created UserPreferences.
 */
package com.vallalix.android.pgcommon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class Identifiers {
	private static final String LOG_TAG = "Identifiers";
   /**
    * The field is volatile so that the value written by the loader thread is seen by other
    * threads. It stays null until the first load finishes.
    */
   private static volatile AdvertisingId googlePlayAdvertisingId = null;
   
   public final static String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
   public final static Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
   
   private Context context;
   private UserPreferences userPreferences;
   
   public Identifiers(Context context) {
   	this.context = context;
   }
   
   public String getIdentifiersJson() {
   	JSONObject json = new JSONObject();
   	
   	safeAdd(json, "imei", getIMEI());
   	// Before the background load completes, this yields the NULL placeholder, whose id is null, so
   	// asid is left out.
   	safeAdd(json, "asid", getGooglePlayAdvertisingId().getId());
   	safeAdd(json, "mac_address", getMacAddress());
   	safeAdd(json, "android_odin", getODIN());
   	safeAdd(json, "android_serial", getAndroidSerial());
   	safeAdd(json, "android_id", getAndroidID());
   	safeAdd(json, "orig_udid", UDID.getUDID());
   	safeAdd(json, "fb_attribution_id", getFacebookAttributionId());
   	
   	// An object with no entries gives null rather than "{}".
   	if (json.length() > 0) {
   		return json.toString();
   	} else {
   		return null;
   	}
   }
   
	/* 
	 * getAndroidID()
	 * -- Obtains the device's Android ID (string).
	 */
	public String getAndroidID() {
		String androidID = null;
		try {
			androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			androidID = simpleIdFilter(androidID);
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getAndroidID() -- %s", e);
		}
		return androidID;
	}
	
	private void safeAdd(JSONObject json, String name, String value) {
		// Null values are skipped so that absent identifiers leave no key, and failures from put
		// are dropped.
		if (value != null) {
			try {
				json.put(name, value);
			} catch (Throwable e) {}
		}
	}
	
   public static AdvertisingId getGooglePlayAdvertisingId() {
		AdvertisingId advertisingId;
		if (Identifiers.googlePlayAdvertisingId == null) {
			PGLog.log(LOG_TAG, "ERROR: Advertising ID requested before fetched.  getGooglePlayAdvertisingId()");
			advertisingId = AdvertisingId.NULL;
		} else {
			advertisingId = Identifiers.googlePlayAdvertisingId;
		}
		return advertisingId;
	}
	
	public static void loadGooglePlayAdvertisingId(final Context context) {
		if (context == null) {
			PGLog.log(LOG_TAG, "ERROR: Context is null in loadGooglePlayAdvertisingId");
		} else if (googlePlayAdvertisingId == null) {
			new Thread() {
				public void run() {
					googlePlayAdvertisingId = _getGooglePlayAdvertisingId(context);
					PGLog.logf(LOG_TAG, "Loaded Google Play AdvertisingId: %s", googlePlayAdvertisingId);					
				}
			}.start();
		}
	}
	
	private static AdvertisingId _getGooglePlayAdvertisingId(Context context) {
		AdvertisingId advertisingId;
		
		try {
			// The client class is found by reflection, so when it is absent at run time the
			// ClassNotFoundException lands in the catch below.
			Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method m = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", new Class<?>[] {Context.class});
			Object advertisingIdInfo = m.invoke(null, context);
			Class<?> advertisingIdInfoClass = advertisingIdInfo.getClass();
			Method getId = advertisingIdInfoClass.getMethod("getId");
			Method isLimitAdTrackingEnabled = advertisingIdInfoClass.getMethod("isLimitAdTrackingEnabled");
			String id = (String)getId.invoke(advertisingIdInfo);
			// Tracking counts as enabled when the limit-ad-tracking flag is false.
			boolean isTrackingEnabled = !(Boolean)isLimitAdTrackingEnabled.invoke(advertisingIdInfo);
			
			advertisingId = new AdvertisingId(id, isTrackingEnabled);
		} catch (Throwable e) {
			PGLog.logx("Idenfifiers", "_getGooglePlayAdvertisingId", e);
			advertisingId = new AdvertisingId(null, false);
		}
		
		return advertisingId;
	}
	
	public static class AdvertisingId {
		/**
		 * This placeholder is returned before the id is loaded; its id is null and tracking is
		 * off.
		 */
		public static final AdvertisingId NULL = new AdvertisingId(null, false);
		
		private final String id;
		private final boolean trackingEnabled;
		public AdvertisingId(String id, boolean trackingEnabled) {
			this.id = id;
			this.trackingEnabled = trackingEnabled;
		}
		public String getId() {
			return id;
		}
		public boolean isTrackingEnabled() {
			return trackingEnabled;
		}
		
		@Override
		public String toString() {
			return String.format("%s (tracking %s)", id, trackingEnabled ? "on" : "off");  
		}
	}
	
	/* 
	 * getAndroidSerial()
	 * -- Obtains the device's Android serial (string).  
	 * -- Only works for Android 2.3.x (Gingerbread) and above.
	 */
	public String getAndroidSerial() {
		String serial = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				serial = simpleIdFilter(Build.SERIAL);
			}
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getAndroidSerial() -- %s", e);
		}
		return serial;
	}
	
	/*
	 * getMacAddress(context)
	 * -- Obtains the device's MAC address (string).
	 */
	public String getMacAddress() {
		String macAddress = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Either a missing service or missing connection info gives null.
			WifiInfo info = manager == null ? null : manager.getConnectionInfo();
			macAddress = info == null ? null : simpleIdFilter(macFilter(info.getMacAddress()));
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getMacAddress() -- %s", e);		
		}
		return macAddress;
	}
	
	private String macFilter(String macAddr) {
		String cleanedMacAddr = null;
		if (macAddr != null) {
			// For example, "00:1A:2B:3C:4D:5E" becomes "001a2b3c4d5e". Anything that is not then
			// exactly 12 hex digits is dropped.
			cleanedMacAddr = macAddr.toLowerCase().replace(":", "");
			cleanedMacAddr = cleanedMacAddr.matches("[0-9a-f]{12}") ? cleanedMacAddr : null;
		}
		return cleanedMacAddr;
	}
	
	/* 
	 * SHA1()
	 * -- Generates a SHA-1 checksum for the given text.
	 * -- Returns a hex digest of the binary SHA-1
	 */
	private String SHA1(String text) {
		String sha1hash = null;
		if (text != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				// ISO-8859-1 gives one byte per char, so text.length() covers the whole byte
				// array.
				md.update(text.getBytes("iso-8859-1"), 0, text.length());
				byte[] sha1hashBytes = md.digest();
				sha1hash = convertToHex(sha1hashBytes);
			} catch (Exception e) {
				PGLog.logx(LOG_TAG, "Error generating generating SHA-1", e);
			}
		}
		return sha1hash;
	}
	
	/* 
	 * getODIN()
	 * -- Returns the android_odin (string): the SHA-1 hex digest of the Android ID.
	 */
	public String getODIN() {
		// The result is null whenever getAndroidID returns null, because SHA1 skips null input.
		return SHA1(getAndroidID());
	}
	
	private String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// The unsigned shift and mask take the high nibble even for negative bytes. The loop
			// runs twice, high nibble then low, so byte 0xA3 gives "a3".
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 
	
	/*
	 * getIMEI()
	 * -- Returns the IMEI (string), if available.
	 */
	public String getIMEI() {
		String imei = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager == null ? null : simpleIdFilter(telephonyManager.getDeviceId());
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getIMEI() -- %s", e);
		}
		return imei;
	}
	
	/*
	 * getGoogleAccountID()
	 * -- Returns the MD5/UUID of the primary Google account on the device (string).
	 * -- Requires the GET_ACCOUNTS permission.
	 */
	public String getGoogleAccountID() {
		String uuid = null;
		try {
			// If GET_ACCOUNTS is not granted, the method returns null without touching
			// AccountManager.
			int getAccountPermission = context.getPackageManager().checkPermission("android.permission.GET_ACCOUNTS", context.getPackageName());
			
			if (getAccountPermission == PackageManager.PERMISSION_GRANTED) {
				AccountManager accountManager = AccountManager.get(context);
				
				if (accountManager != null) {
					Account[] accounts = accountManager.getAccountsByType("com.google");
					if (accounts.length != 0) {
						// Only the first Google account counts, and its name becomes an uppercased
						// MD5-based (type 3) UUID.
						UUID myId = UUID.nameUUIDFromBytes(accounts[0].name.getBytes());
						uuid = myId.toString().toUpperCase();
					}
				}
			}
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getGoogleAccountID() -- %s", e);
		}
		return uuid;
	}
	
	private String simpleIdFilter(String id) {
		// An id is rejected when the whole lowercased id matches one of the listed values or is a
		// run of zeros such as "0000".
		return id == null || id.toLowerCase().matches("(null|unknown|9774d56d682e549c|0123456789abcdef|0*)") ? null : id;
	}
	
	private UserPreferences getUserPreferences() {
		// If the constructor throws, the field stays null and creation is retried on the next
		// call; getSavedUDID then returns null through its catch.
		if (userPreferences == null) {
			try {
				userPreferences = new UserPreferences(context);
			} catch (Throwable e) {
				PGLog.logf(LOG_TAG, "new UserPreferences(context) -- %s", e);
			}
		}
		return userPreferences;
	}
	
	public String getSavedUDID() {
		String savedUDID = null;
		try {
			savedUDID = getUserPreferences().getGeneratedUDID();
		} catch (Throwable e) {
			PGLog.logf(LOG_TAG, "getSavedUDID -- %s", e);
		}
		return savedUDID;
	}
	
	public String getGeneratedUDID() {
		String generatedUDID = null;
		try {
			// The value is "ff" plus the 32 hex digits of a random UUID, 34 chars in all. Each
			// call makes and stores a new value, and a failed store returns null.
			generatedUDID = "ff" + UUID.randomUUID().toString().replace("-", "");
			getUserPreferences().setGeneratedUDID(generatedUDID);
		} catch (Throwable e) {
			PGLog.log(LOG_TAG, "getGeneratedUDID -- " + e);
			generatedUDID = null;
		}
		return generatedUDID;
	}
	
	/*
	 * getFacebookAttributionId()
	 * -- Obtains the Facebook attribution.
	 */
	public String getFacebookAttributionId() {
		String facebookAttributionId = null;
		Cursor cursor = null;
		try {
			String[] columnNames = new String[]{ FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME };
			cursor = context.getContentResolver().query(FACEBOOK_ATTRIBUTION_ID_CONTENT_URI, columnNames, null, null, null);
			// Only the first row is read, and a null cursor or an empty result leaves the id null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME);
				facebookAttributionId = cursor.getString(index);
			}
		} catch (Throwable e) {
			PGLog.log(LOG_TAG, "getFacebookAttributionId -- " + e);
			facebookAttributionId = null;
		} finally {
			// The cursor is closed in finally so that it is released even when reading throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return facebookAttributionId;
	}
}
