package com.zenbevio.androidnotifications;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {
        }

        public static int icon_0 = 0x7f0801eb;
        public static int icon_1 = 0x7f0801ec;
        public static int icon_2 = 0x7f0801ed;
        public static int icon_3 = 0x7f0801ee;
    }
}
