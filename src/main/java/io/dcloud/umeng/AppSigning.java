/*
 * Hashes the first signing certificate of the running app with MD5, SHA-1 or SHA-256. The three
 * public methods all go through digest, which chooses the package-manager call for the platform
 * level and turns a missing package or an unknown algorithm into "" as well.
 */
package io.dcloud.umeng;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the app's signing certificate as colon-separated upper-case hex, e.g. "AB:01:...".
 * A package without a signature gives "" (the callers log the value, and Log takes no null).
 */
public class AppSigning {

    public static String getMD5(Context context) {
        return digest(context, "MD5");
    }

    public static String getSha1(Context context) {
        return digest(context, "SHA-1");
    }

    public static String getSHA256(Context context) {
        return digest(context, "SHA-256");
    }

    private static String digest(Context context, String algorithm) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From Android P on, signingInfo replaces the deprecated signatures field;
            // getApkContentsSigners gives the current signers, and a null signingInfo is treated
            // like having no signature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo info = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = info == null ? null : info.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] hash = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                if (sb.length() > 0) sb.append(':');
                // Each byte becomes two upper-case hex digits with a colon only between bytes, so
                // a 16-byte MD5 digest prints as 47 characters and a 32-byte SHA-256 digest as 95.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
