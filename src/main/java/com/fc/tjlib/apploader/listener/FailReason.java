/*
 * Immutable failure record whose toString gives type_code message. For example, 3, 31 and "bad
 * gateway" print as "3_31 bad gateway".
 */
package com.fc.tjlib.apploader.listener;

/**
 * Why a download of an AppInfo failed; type and code as in TaskError.
 */
public class FailReason {
    private final int type;
    private final int code;
    private final String message;

    public FailReason(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + "_" + code + " " + message;
    }
}
