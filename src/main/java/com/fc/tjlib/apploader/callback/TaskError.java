/*
 * Immutable record of one failed download: its category, its specific code and a readable message,
 * passed to TaskListener.onTaskError. The code's first digit matches its type in the table below,
 * and nothing here checks that pairing.
 */
package com.fc.tjlib.apploader.callback;

/**
 * Why a download failed. Types and their codes:
 * 1 address: 11 not an http(s) URL, 12 the server answered 4xx;
 * 2 storage: 22 not enough space, 23 the folder or file can't be written;
 * 3 server: 31 the server answered 5xx, 32 the answer could not be used;
 * 4 network: 41 connecting failed or timed out, 42 the transfer broke off, 43 the network
 * needs signing in first (captive portal);
 * 8 refused: 81 the privacy policy is not accepted yet;
 * 9 no usable network: 91 no network, 92 Wi-Fi only and not on Wi-Fi.
 */
public class TaskError {
    private final int errorType;
    private final int errorCode;
    private final String message;

    public TaskError(int errorType, int errorCode, String message) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Prints as type_code message. For example, type 4, code 41 and message "timed out" give
        // "4_41 timed out". A null message prints as "null".
        return errorType + "_" + errorCode + " " + message;
    }
}
