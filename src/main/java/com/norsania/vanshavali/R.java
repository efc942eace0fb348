package com.norsania.vanshavali;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 0x7f05001d;

        public static int brand_brown = 0x7f050022;

        public static int brand_cream = 0x7f050023;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f07005d;
    }

    public static final class id {
        private id() {}

        public static int loading = 0x7f080064;

        public static int webView = 0x7f0800b3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Vanshavali = 0x7f0e010a;
    }
}
