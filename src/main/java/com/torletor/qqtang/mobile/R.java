package com.torletor.qqtang.mobile;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}

        public static final int key_fox = 0x7f010004;
        public static final int key_black_cat = 0x7f010003;
        public static final int key_sugar_bomb = 0x7f010005;
        public static final int profile_light = 0x7f010007;
        public static final int profile_l = 0x7f010006;
        public static final int ai_l_cat = 0x7f010000;
        public static final int ai_light_fox = 0x7f010001;
        public static final int send_plane = 0x7f010008;
        public static final int ic_launcher = 0x7f010002;
    }
}
