/*
 * Hashes the UTF-8 bytes of a text with a named MessageDigest algorithm and returns the digest as
 * lowercase hex.
 */
package com.kakao.adfit.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest of a text.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static String getHash(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking to 0..255 keeps negative bytes from sign-extending, so each byte becomes
                // exactly two digits; a 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
