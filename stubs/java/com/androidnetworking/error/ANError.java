/*
 * Stand-in for the networking library's error: why a request got no usable answer.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    /**
     * Unlike the library's ANError, keeps no error code, body or detail, only the cause.
     */
    public ANError(Throwable cause) {
        super(cause);
    }
}
