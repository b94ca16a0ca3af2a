package com.caltavia.ttplugins.ecpm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f12002d;

        private string() {}
    }
}
