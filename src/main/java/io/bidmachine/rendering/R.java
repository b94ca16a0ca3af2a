package io.bidmachine.rendering;

public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static int bm_bottom_sheet_slide_in = 0x7f01000e;
        public static int bm_bottom_sheet_slide_out = 0x7f01000f;
    }

    public static final class color {
        private color() {}

        public static int bm_privacy_button_bg_color = 0x7f06003a;
        public static int bm_privacy_button_icon_color = 0x7f06003b;
        public static int bm_privacy_button_ripple_color = 0x7f06003c;
        public static int bm_privacy_button_text_color = 0x7f06003d;
        public static int bm_privacy_icon_ripple_color = 0x7f06003e;
        public static int bm_privacy_sheet_bg_color = 0x7f06003f;
        public static int bm_privacy_subtitle_color = 0x7f060040;
        public static int bm_privacy_title_color = 0x7f060041;
    }

    public static final class dimen {
        private dimen() {}

        public static int bm_bottom_sheet_round_radius = 0x7f070060;
    }

    public static final class drawable {
        private drawable() {}

        public static int bm_bg_privacy_button = 0x7f080125;
        public static int bm_bg_privacy_divider = 0x7f080126;
        public static int bm_bg_privacy_sheet = 0x7f080127;
        public static int bm_bg_ripple_circle = 0x7f080128;
        public static int bm_ic_close = 0x7f080129;
    }

    public static final class id {
        private id() {}

        public static int bmPrivacySheetActionButtonsContainer = 0x7f0a00bd;
        public static int bmPrivacySheetClose = 0x7f0a00be;
        public static int bmPrivacySheetSubtitle = 0x7f0a00bf;
        public static int bmPrivacySheetTitle = 0x7f0a00c0;
    }

    public static final class integer {
        private integer() {}

        public static int bm_bottom_sheet_slide_duration = 0x7f0b0003;
    }

    public static final class layout {
        private layout() {}

        public static int bm_privacy_sheet = 0x7f0d00d1;
    }

    public static final class style {
        private style() {}

        public static int Bm_Animation_BottomSheetDialog = 0x7f1300ea;
        public static int Bm_BottomSheetDialog = 0x7f1300eb;
    }
}
