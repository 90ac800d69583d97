/*
 * Stand-in for the ad SDK's error: a code and a message.
 */
package com.hzhj.openads.domain;

public final class HJAdError {
    private final int code;
    private final String message;

    public HJAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "HJAdError{" + code + ", " + message + "}";
    }
}
