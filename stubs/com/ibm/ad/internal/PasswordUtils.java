/*
 * Stand-in for the maker's password cipher (com.ibm.ad.internal), which can't be had here: Base64 decoding stands in
 * for decryption, so the data files hold passwords Base64-encoded.
 */
package com.ibm.ad.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtils {

    public static String decrypt(String encrypted) {
        return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }
}
