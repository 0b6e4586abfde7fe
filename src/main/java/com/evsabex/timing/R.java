package com.evsabex.timing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int exvi_accent = 0x7f05005b;
        public static int exvi_accent_light = 0x7f05005c;
        public static int exvi_bg = 0x7f05005d;
        public static int exvi_border = 0x7f05005e;
        public static int exvi_button = 0x7f05005f;
        public static int exvi_hero_dark = 0x7f050060;
        public static int exvi_hero_glow = 0x7f050061;
        public static int exvi_hero_mid = 0x7f050062;
        public static int exvi_muted = 0x7f050063;
        public static int exvi_panel = 0x7f050064;
        public static int exvi_plot_bg = 0x7f050065;
        public static int exvi_plot_grid = 0x7f050066;
        public static int exvi_series_ch0 = 0x7f050067;
        public static int exvi_series_ch1 = 0x7f050068;
        public static int exvi_series_ch2 = 0x7f050069;
        public static int exvi_series_ch3 = 0x7f05006a;
        public static int exvi_text = 0x7f05006b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f070090;
        public static int logo_mark = 0x7f07009a;
    }

    public static final class id {
        private id() {}

        public static int applySettingsButton = 0x7f08004a;
        public static int applyThresholdsButton = 0x7f08004b;
        public static int clockOutOffCheck = 0x7f08006a;
        public static int clockSpinner = 0x7f08006b;
        public static int coincOnceButton = 0x7f08006d;
        public static int connectButton = 0x7f080071;
        public static int countOnceButton = 0x7f080078;
        public static int deadtimeEdit = 0x7f08007f;
        public static int gateEdit = 0x7f0800b8;
        public static int liveToggleButton = 0x7f0800de;
        public static int logText = 0x7f0800df;
        public static int maskEdit = 0x7f0800e2;
        public static int offsetsEdit = 0x7f08012b;
        public static int ppsCheck = 0x7f08014b;
        public static int rateChart = 0x7f080150;
        public static int recordCheck = 0x7f080152;
        public static int relayStatus = 0x7f080154;
        public static int relayToggleButton = 0x7f080155;
        public static int resultsText = 0x7f080157;
        public static int statusText = 0x7f080192;
        public static int streamToggleButton = 0x7f080194;
        public static int thresholdsEdit = 0x7f0801b6;
        public static int windowEdit = 0x7f0801d6;
        public static int xcorrAEdit = 0x7f0801dc;
        public static int xcorrBEdit = 0x7f0801dd;
        public static int xcorrBinEdit = 0x7f0801de;
        public static int xcorrRangeEdit = 0x7f0801df;
        public static int xcorrView = 0x7f0801e0;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int ExviSectionHeader = 0x7f0f0122;
        public static int Theme_ExviTiming = 0x7f0f0228;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 0x7f110000;
    }
}
