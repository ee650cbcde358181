package xd.sce.box;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070067;
        public static int ic_launcher_foreground = 0x7f070068;
        public static int splash_icon = 0x7f07007b;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_launcher = 0x7f0b001c;
        public static int launcher_list_item = 0x7f0b0028;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        public static int sce = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e0026;
        public static int sce_self_update_browser_failed = 0x7f0e0028;
        public static int sce_self_update_cancelled = 0x7f0e0029;
        public static int sce_self_update_checking = 0x7f0e002a;
        public static int sce_self_update_complete = 0x7f0e002b;
        public static int sce_self_update_confirm = 0x7f0e002c;
        public static int sce_self_update_description = 0x7f0e002d;
        public static int sce_self_update_downloading = 0x7f0e002e;
        public static int sce_self_update_downloading_unknown = 0x7f0e002f;
        public static int sce_self_update_empty_url = 0x7f0e0030;
        public static int sce_self_update_exit = 0x7f0e0031;
        public static int sce_self_update_failed = 0x7f0e0032;
        public static int sce_self_update_fallback = 0x7f0e0033;
        public static int sce_self_update_install = 0x7f0e0034;
        public static int sce_self_update_installing = 0x7f0e0035;
        public static int sce_self_update_invalid_package = 0x7f0e0036;
        public static int sce_self_update_old_package = 0x7f0e0037;
        public static int sce_self_update_page_unsupported = 0x7f0e0038;
        public static int sce_self_update_permission = 0x7f0e0039;
        public static int sce_self_update_permission_denied = 0x7f0e003a;
        public static int sce_self_update_reopen = 0x7f0e003b;
        public static int sce_self_update_resolving = 0x7f0e003c;
        public static int sce_self_update_retry = 0x7f0e003d;
        public static int sce_self_update_start = 0x7f0e003e;
        public static int sce_self_update_title = 0x7f0e003f;
        public static int sce_self_update_web = 0x7f0e0040;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int Theme_App_Starting = 0x7f0f0101;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110001;

        private xml() {}
    }
}
