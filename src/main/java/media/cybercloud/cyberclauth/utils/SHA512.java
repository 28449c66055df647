/*
 * Computes the SHA-512 digest of a string once, at construction, and keeps it as lowercase hex.
 * The constructor stores the input and calls encrypt, which hashes the text's bytes in the
 * platform default charset and hex-encodes the 64-byte result into 128 characters for getEncrypt
 * to return.
 */
package media.cybercloud.cyberclauth.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;

public class SHA512 {
    private static final String TAG = "SHA512";
    private String encrypt;
    private String text;

    public SHA512 (String text) {
        Log.d(TAG, "SHA512: in");
        FirebaseCrashlytics.getInstance().log(TAG + " SHA512: in");
        this.text = text;
        encrypt(text);
        Log.d(TAG, "SHA512: out");
        FirebaseCrashlytics.getInstance().log(TAG + " SHA512: out");
    }

    private void encrypt(String text) {
        Log.d(TAG, "encrypt: in");
        FirebaseCrashlytics.getInstance().log(TAG + " encrypt: in");
        try {
            //Get Hash Algorithm
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            //Feed data through
            byte[] data = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
                // keeping the zero pad: byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to
                // 255, giving 511, "1ff", then "ff".
                sb.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
            }
            //Hex-encoded SHA-512 digest
            encrypt = sb.toString();
        } catch (Exception e) {
            // If hashing throws, including a NullPointerException for null text, encrypt is never
            // assigned and getEncrypt returns null.
            FirebaseCrashlytics.getInstance().recordException(e);
            System.out.println(e);
        }
        Log.d(TAG, "encrypt: out");
        FirebaseCrashlytics.getInstance().log(TAG + " encrypt: out");
    }

    public String getEncrypt() {
        return encrypt;
    }

}
