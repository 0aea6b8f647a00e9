package app.deli.intelligence;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class drawable {
        public static int avatar_contract = 2130968577;
        public static int avatar_newbie = 2130968578;
        public static int avatar_redpacket = 2130968579;
        public static int chat_chart = 2130968580;
        public static int ic_launcher_foreground = 2130968587;
        public static int video_cover = 2130968601;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class style {
        public static int Theme_Deli = 2131361802;

        private style() {}
    }
}
