/*
 * Computes message digests of a stream as lowercase hex; DynamicSoManager uses sha256Hex to
 * compare an extracted library with its expected hash.
 */
package org.cocos2dx.javascript;

import android.text.TextUtils;

import java.io.InputStream;
import java.security.MessageDigest;

public class DynamicSoUtil {
    private static String bytes2String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask maps the signed byte to 0–255, so -1 gives ff. A value below 16, such as
            // 10, gives one digit, a, which is padded to 0a, so every byte yields two characters.
            int i = b & 0xFF;

            String hex = Integer.toHexString(i);
            if (hex.length() == 1) {
                sb.append("0");
            }

            sb.append(hex);
        }

        return sb.toString();
    }
    
    /**
     * Reads the stream to its end in 4096-byte blocks and leaves it open for the caller to close.
     * Returns null for a null stream, an empty algorithm name, an unknown algorithm or a read
     * error. SHA-256 yields 32 bytes, which become 64 hex characters.
     */
    public static String hashHex(InputStream in, String algorithm) {
        if (in == null || TextUtils.isEmpty(algorithm)) {
            return null;
        }

        byte[] buffer = new byte[4096];
        int read = 0;
        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance(algorithm);

            while ((read = in.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, read);
            }

            byte[] bytes = messageDigest.digest();

            return bytes2String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    public static String sha256Hex(InputStream in) {
        return hashHex(in, "SHA-256");
    }
}
