package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {

  /*
   * Generates a 16 byte MD5 hash of the given byte array, pretty printed as a hex String 
   */
  public static String md5(byte[] byteArray) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    digest.update(byteArray);
    byte messageDigest[] = digest.digest();

    // Create Hex String
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < messageDigest.length; i++) {
        // Adding 0x100 forces three hex digits, and substring(1) keeps the last two; for example,
        // byte 0x0A becomes "10a", which gives "0a". This keeps leading zeros.
        hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
    }
    return hexString.toString();
  }

  /**
   * Joins one MD5 per signing certificate with commas, in array order; an empty array gives "".
   */
  private static String getSignatureHash(Signature[] signatures) {
    StringBuilder sb = new StringBuilder();
    for (Signature sig : signatures) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(md5(sig.toByteArray()));
    }
    return sb.toString();
  }
  
  public static String getSignatureHash(Context ctx) {
    PackageInfo pi = getPackageInfo(ctx, PackageManager.GET_SIGNATURES);
    return pi == null ? null : getSignatureHash(pi.signatures);
  }

  /**
   * Returns the PackageInfo for the given flags, or null if the packageInfo
   * could not be found.
   */
  public static PackageInfo getPackageInfo(Context context, int flags) {
    PackageInfo pinfo;
    try {
      pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException e) {
      pinfo = null;
    }
    return pinfo;
  }
}
