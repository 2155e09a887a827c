package io.valdarel.reseravation;

public final class R {

    private R() {}

    public static final class array {
        public static int additional_trusted_origins = 0x7f030000;

        private array() {}
    }

    public static final class color {
        public static int valdarel_icon_background = 0x7f06004f;
        public static int twa_bar = 0x7f06005e;
        public static int twa_bar_dark = 0x7f06005f;

        private color() {}
    }

    public static final class drawable {
        public static int valdarel_foreground = 0x7f08006b;
        public static int valdarel_logo = 0x7f08006c;
        public static int valdarel_monochrome = 0x7f08006d;
        public static int valdarel_notification = 0x7f08006e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int valdarel_launcher = 0x7f0d0000;
        public static int valdarel_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int asset_statements = 0x7f0e001d;
        public static int launcher_url = 0x7f0e0029;
        public static int shortcut_update = 0x7f0e0033;
        public static int update_progress = 0x7f0e0036;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int shortcuts = 0x7f110002;
        public static int twa_file_paths = 0x7f110003;

        private xml() {}
    }
}
