// Part of the stand-in for the app's server, which can't be had. JDK only.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypting side of EasyAES, the payload cipher the app decrypts with
 * EasyAES.decryptString(data, key):
 * AES/CBC/PKCS5Padding; AES key = SHA-256 of the key text's UTF-8 bytes (AES-256); a random
 * 16-byte IV put before the ciphertext; Base64 (standard alphabet, padded, no line breaks) of
 * IV||ciphertext; plaintext UTF-8.
 */
public final class PayloadCipher {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PayloadCipher() {
    }

    public static String encrypt(String plain, String keyText) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key(keyText), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES not available", e);
        }
    }

    private static SecretKeySpec key(String keyText) throws GeneralSecurityException {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, "AES");
    }
}
