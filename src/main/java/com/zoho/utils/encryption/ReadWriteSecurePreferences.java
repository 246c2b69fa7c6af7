/*
 * Stores SharedPreferences strings and booleans encrypted with AES/CBC, while the keys stay
 * readable. The put methods encrypt and commit; the get methods decode and decrypt, and fall back
 * to the caller's default. encrypt and decrypt share one AES key, made by getKey on first use and
 * kept in the same preferences. Every value carries its own random IV at the front.
 */
package com.zoho.utils.encryption;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes SharedPreferences values encrypted with AES. Keys stay in clear; each value is
 * stored as Base64(iv + ciphertext). The AES key is made once at random and kept in the same
 * preferences under KEY_NAME.
 */
public enum ReadWriteSecurePreferences {
    INSTANCE;

    private static final String KEY_NAME = "rwsp_key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * A single generator per process, used both for the key and for each IV.
     */
    private final SecureRandom random = new SecureRandom();

    public String getString(SharedPreferences prefs, String key, String defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        String value = decrypt(prefs, stored);
        // A value that cannot be decrypted reads as missing, so the caller gets defValue and no
        // exception.
        return value == null ? defValue : value;
    }

    public void putString(SharedPreferences prefs, String key, String value) {
        // A null value removes the entry.
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            // commit writes synchronously; if encryption fails, encrypt throws and nothing is
            // written.
            prefs.edit().putString(key, encrypt(prefs, value)).commit();
        }
    }

    public boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
        String value = getString(prefs, key, null);
        // Any stored text other than "true" (in any case) reads as false, but a missing or
        // undecryptable entry gives defValue.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(SharedPreferences prefs, String key, boolean value) {
        putString(prefs, key, String.valueOf(value));
    }

    /**
     * synchronized so that two first-time callers cannot each create and commit a different key.
     * If they did, one of them would write values the stored key can no longer decrypt.
     */
    private synchronized byte[] getKey(SharedPreferences prefs) {
        String stored = prefs.getString(KEY_NAME, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        // 16 random bytes, which is an AES-128 key.
        byte[] key = new byte[16];
        random.nextBytes(key);
        prefs.edit().putString(KEY_NAME, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }

    private String encrypt(SharedPreferences prefs, String value) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call, so storing the same value twice gives two different stored
            // strings.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(prefs), "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
            // Output is IV followed by ciphertext. A 5-byte value pads to 16 bytes, making 32
            // bytes and 44 Base64 characters.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt preference", e);
        }
    }

    /**
     * Returns null when the stored text cannot be decrypted (e.g. written without encryption).
     */
    private String decrypt(SharedPreferences prefs, String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // 16 bytes or fewer would be an IV with no ciphertext, which cannot be a value from
            // encrypt.
            if (in.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(prefs), "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
