package systems.brabedor.truckbuddy;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int tracking_text = 0x7f0d0027;
        public static int tracking_title = 0x7f0d0028;
        public static int channel_name = 0x7f0d0024;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f07005d;
        public static int ic_stat_truck = 0x7f07005e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int tb_bg = 0x7f050057;
        public static int tb_line = 0x7f050058;
    }
}
