package com.syletia.shell;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int splash = 0x7f08006c;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_AppShell = 0x7f0f010a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }
}
