package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX: a load or display error.
 */
public class MaxError {
    public static final int NO_FILL = 204;
    public static final int NOT_READY = -24;
    private final int mCode;
    private final String mMessage;

    public MaxError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
