/*
 * Computes the SHA-1 digest of a text and renders it as 40 lowercase hex characters, or "" if
 * hashing throws.
 */
package com.melberen.culturalllibrary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncryptUtil {

    // SHA-1 des Textes (UTF-8) als Hex-Zeichenkette in Kleinbuchstaben
    public static String getSha1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints negative bytes unsigned, so byte -1
                // gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
