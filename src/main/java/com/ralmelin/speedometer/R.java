package com.ralmelin.speedometer;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_navy = 0x7f020002;
        public static int speed_cyan = 0x7f020007;
        public static int speed_cyan_dark = 0x7f020008;
        public static int speed_needle = 0x7f020009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_launcher_monochrome = 0x7f04000b;
        public static int ic_splash_logo = 0x7f04000c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_App = 0x7f0a0010;
        public static int Theme_App_Starting = 0x7f0a0011;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
