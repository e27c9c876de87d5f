/*
 * Decrypts hex-encoded text with AES in CBC mode, using a key and IV built from two fixed strings.
 * The constructor prepares the key, IV and cipher once. Each decrypt call turns the hex into
 * bytes, re-initializes the cipher and runs one doFinal.
 */
package com.obvatra.biks.entertainmenttube.analytics;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private String ivText = "IV_PLACEHOLDER16";
    private String keyText = "KEY_PLACEHOLDER_";
    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    public AesDecryptor() {
        // getBytes uses the platform default charset; AES needs a 16-byte IV, and the key must be
        // 16, 24 or 32 bytes.
        ivSpec = new IvParameterSpec(ivText.getBytes());
        keySpec = new SecretKeySpec(keyText.getBytes(), "AES");

        try {
            // With NoPadding, the decoded input must be a whole number of 16-byte blocks or
            // doFinal throws, and the output is as long as the input.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public byte[] decrypt(String string)
            throws Exception {
        if ((string == null) || (string.length() == 0)) {
            throw new Exception("Empty string");
        }
        try {
            // Re-initializing on every call resets the CBC chain, so each string decrypts on its
            // own with the same IV.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(hexToBytes(string));
            return decrypted;
        } catch (Exception e) {
            // Any failure, including bad hex, comes back as a plain Exception whose message has a
            // "[decrypt]" prefix; the original cause is not attached.
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    // Converts a hex string into bytes, two characters per byte.
    public static byte[] hexToBytes(String line) {
        if (line == null)
            return null;
        int length = line.length();
        if (length < 2)
            return null;
        // An odd trailing character is dropped: "abc" gives one byte, 0xab. "0aff" gives {10, -1},
        // because the cast to byte wraps 255. A non-hex pair throws NumberFormatException.
        byte[] out = new byte[length / 2];
        for (int ii = 0; ii < out.length; ii++) {
            String str = line.substring(ii * 2, ii * 2 + 2);
            out[ii] = (byte) Integer.parseInt(str, 16);
        }

        return out;
    }
}
