/*
 * Stand-in for the licensing library (com.ez.authentication, on the native ntlmauth), which can't be had here: it
 * gives no fingerprint, so with licensing on the connection factory refuses to start.
 */
package com.ez.authentication;

public class Authentication {

    public String getFingerprint() {
        throw new IllegalStateException("The licensing library is not available: no fingerprint.");
    }
}
