/*
 * Picks a device identifier by trying sources from an Identifiers instance in a fixed order and
 * rejecting placeholder values. getUDID caches the chosen ID in a static field until setContext
 * clears it, while getHardwareUDID recomputes on every call.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;

import java.math.BigInteger;

public class UDID {
  private final Identifiers identifiers;
  private static String cachedUdid;

  public UDID() {
    this(new Identifiers(ContextHolder.getContext()));
  }

  protected UDID(Identifiers identifiers) {
    this.identifiers = identifiers;
  }

  /**
   * Tries the saved ID, then the Android ID, then the IMEI, then a generated ID. The generated ID
   * is returned even if it fails the check.
   */
  public String getID() {
    String udid = identifiers.getSavedUDID();
    if (!isGoodUDID(udid)) {
      udid = identifiers.getAndroidID();
      if (!isGoodUDID(udid)) {
        udid = identifiers.getIMEI();
        if (!isGoodUDID(udid)) {
          udid = identifiers.getGeneratedUDID();
        }
      }
    }

    return udid;
  }

  public String getHardwareID() {
    String hardwareId = identifiers.getIMEI();
    if (isGoodUDID(hardwareId)) {
      return hardwareId;
    }
    hardwareId = identifiers.getAndroidSerial();
    if (isGoodUDID(hardwareId)) {
      return hardwareId;
    }

    return null;
  }

  protected boolean isGoodUDID(String udid) {
    return udid != null &&
            // Known bad UDID for Android
            !udid.equals("9774d56d682e549c") &&
            !udid.equals("unknown") &&
            // not all 0's
            !udid.matches("0+") ;
  }

  public static String getUDID() {
    if (cachedUdid == null) {
      cachedUdid = new UDID().getID();
    }

    return cachedUdid;
  }

  public static String getHardwareUDID() {
    return new UDID().getHardwareID();
  }

  /**
   * Dashes are removed before hex parsing, so "ab-cd" becomes 0xabcd = 43981. Any other non-hex
   * character throws NumberFormatException.
   */
  public BigInteger getUDIDAsBigInteger() {
    return new BigInteger(getID().replace("-", ""), 16);
  }

  public static void setContext(Context context) {
    ContextHolder.setContext(context);
    cachedUdid = null;
  }
  
  /**
   * @return the context set via ContextHolder.
   */
  public static Context getContext() {
    return ContextHolder.getContext();
  }
}
