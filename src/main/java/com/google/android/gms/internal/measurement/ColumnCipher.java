/*
 * Encrypts and decrypts database column values with one AES key built once in the constructor.
 * Every operation makes a fresh Cipher, so an instance holds no state beyond the key and can be
 * reused across calls.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.util.Base64;

import com.rallato.icc.hplusk.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cipher for the database's X_ columns (CgDatabase.cipher). AES with the provider default
 * mode and padding and the key from R.string.tacoTaco, taken as CgDatabase takes it for the account
 * password. Failures give empty answers: decrypt and encrypt an empty array, decryptText "".
 */
public class ColumnCipher {

    private SecretKeySpec key;

    /**
     * A null context leaves the key unset, so every call then gives the empty answer. The int is
     * always 1.
     */
    public ColumnCipher(Context context, int keyId) {
        if (context != null) {
            // The resource string is Base64-decoded, then passed through a UTF-8 String and back;
            // bytes that are not valid UTF-8 would be replaced in that round trip, which changes
            // the key. AES accepts only 16, 24 or 32 key bytes. Any other length makes Cipher.init
            // throw, and the methods below turn that into empty results.
            byte[] keyData = Base64.decode(context.getResources().getString(R.string.tacoTaco), Base64.NO_WRAP);
            byte[] keyBytes = new String(keyData, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            key = new SecretKeySpec(keyBytes, "AES");
        }
    }

    /** Decrypts to bytes; an empty array when that fails. */
    public byte[] decrypt(byte[] encrypted) {
        try {
            Cipher instance = Cipher.getInstance("AES");
            // With no key (null context), init throws and the catch returns the empty array.
            instance.init(Cipher.DECRYPT_MODE, key());
            return instance.doFinal(encrypted);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Decrypts to UTF-8 text; "" when that fails. */
    public String decryptText(byte[] encrypted) {
        // A failed decrypt yields an empty array, which decodes to "".
        return new String(decrypt(encrypted), StandardCharsets.UTF_8);
    }

    /** Encrypts the UTF-8 bytes of the text; an empty array when that fails. */
    public byte[] encrypt(String plain) {
        try {
            Cipher instance = Cipher.getInstance("AES");
            instance.init(Cipher.ENCRYPT_MODE, key());
            // A null plain throws inside the try, so it also gives an empty array rather than an
            // exception.
            return instance.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The key, for Cipher.init with the "AES" transformation. */
    public SecretKeySpec key() {
        return key;
    }
}
