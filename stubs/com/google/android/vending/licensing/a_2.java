/*
 * Stand-in for the Play licensing library's AESObfuscator (com.google.android.vending.licensing,
 * not served by any registry): AES encryption of the values the policy stores, keyed by a salt,
 * the package name and the device id, as the app calls it.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
    private static final byte[] IV = new byte[16];
    private final SecretKeySpec key;

    public a_2(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] k = f.generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).getEncoded();
            key = new SecretKeySpec(k, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] run(int mode, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(IV));
        return c.doFinal(in);
    }

    /** Encrypts value together with the name it is stored under. */
    public String obfuscate(String value, String name) {
        try {
            return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, (name + value).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** Decrypts a stored value; null when it was not written under this name and key. */
    public String unobfuscate(String stored, String name) {
        try {
            String s = new String(run(Cipher.DECRYPT_MODE, Base64.decode(stored, Base64.DEFAULT)), StandardCharsets.UTF_8);
            return s.startsWith(name) ? s.substring(name.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
