package com.welmelio.launcher;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020002;
        public static int banner = 0x7f020001;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }

    public static final class style {
        public static int Theme_WelmeLio = 0x7f040000;
        private style() {}
    }
}
