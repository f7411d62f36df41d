/*
 * Carries one numeric load error code from the adapters and the core to the app's listener.
 * toString shows only the code, which is what the load logs print.
 */
package com.ralredex.ads;

/**
 * A load error. Codes: 0 internal or server error, 1 too frequent or all sources failed, 2 network
 * error, 3 no fill, 5 load rejected (switched off, unknown unit or no context), -1 unknown.
 */
public class AdError {

    public int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "AdError{errorCode=" + errorCode + "}";
    }
}
