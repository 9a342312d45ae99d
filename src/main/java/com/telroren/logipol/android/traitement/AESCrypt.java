/*
 * Encrypts and decrypts strings with AES under a key built from a class constant, and carries the
 * ciphertext as Base64 text. encrypt turns the UTF-8 bytes into Base64, and decrypt undoes both
 * steps. Each call rebuilds the key and gets a new Cipher, so nothing is shared between calls.
 */
package com.telroren.logipol.android.traitement;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {
    private static final String ALGORITHM = "AES";
    private static final String KEY = "YOUR_AES_KEY_16B";

    static public String encrypt(String Data) throws Exception {
        Key key = generateKey();
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(Data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encVal, Base64.DEFAULT);
    }
    static public String decrypt(String encryptedData) throws Exception {
        Key key = generateKey();
        Cipher c = Cipher.getInstance(ALGORITHM);
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] decValue = c.doFinal(decodedValue);
        return new String(decValue,StandardCharsets.UTF_8);
    }
    private static Key generateKey() {
        // The key bytes come from the constant's characters in the platform default charset. AES
        // accepts only 16, 24 or 32 bytes, and any other length makes Cipher.init throw.
        return new SecretKeySpec(KEY.getBytes(), ALGORITHM);
    }
}
