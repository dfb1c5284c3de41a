package it.tellebex.dev;

public final class R {
    private R() {}

    public static final class bool {
        public static int cash_tablet = 0x7f040002;
        public static int system_bar_light_icons = 0x7f040004;

        private bool() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;
        public static int system_bar_background = 0x7f0503bd;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700ac;
        public static int ic_launcher_foreground = 0x7f0700ad;
        public static int ic_launcher_monochrome = 0x7f0700ae;
        public static int ic_notification = 0x7f0700b7;

        private drawable() {}
    }

    public static final class integer {
        public static int cash_orientation = 0x7f090005;

        private integer() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0043;
        public static int package_name = 0x7f0f0101;
        public static int title_activity_main = 0x7f0f0118;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_NoActionBar = 0x7f10000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000d;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120007;

        private xml() {}
    }
}
