/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

public class EZSourceConnectionException extends RuntimeException {

    public EZSourceConnectionException(String message) {
        super(message);
    }

    public EZSourceConnectionException(Throwable cause) {
        super(cause);
    }

    public EZSourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
