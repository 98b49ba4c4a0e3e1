package com.brividex.studio;

public final class R {
    public static final class color {
        public static final int emerald = 0x7f010000;
    }

    public static final class drawable {
        public static final int brand = 0x7f020000;
        public static final int launcher_foreground = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        public static final int website_update_android = 0x7f040000;
        public static final int website_update_available = 0x7f040001;
        public static final int website_update_body = 0x7f040002;
        public static final int website_update_check = 0x7f040003;
        public static final int website_update_checking = 0x7f040004;
        public static final int website_update_current = 0x7f040005;
        public static final int website_update_download = 0x7f040006;
        public static final int website_update_error = 0x7f040007;
        public static final int website_update_later = 0x7f040008;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int AppThemeDark = 0x7f050001;
    }

    public static final class xml {
        public static final int backup_rules = 0x7f060000;
    }
}
