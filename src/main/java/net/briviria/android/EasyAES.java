package net.briviria.android;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's side of the server's payload cipher: AES/CBC/PKCS5Padding with the SHA-256 of the key
 * text as the AES key, the 16-byte IV put before the ciphertext, the whole Base64-encoded.
 */
public class EasyAES {

    private static final String TAG = "EasyAES";

    /**
     * Gives null for null input, and for data that is not Base64 or does not decrypt with key.
     */
    public static String decryptString(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(data, Base64.DEFAULT);
            byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.i(TAG, "decryptString: " + e.getMessage());
            return null;
        }
    }
}
