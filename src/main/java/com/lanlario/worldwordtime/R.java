package com.lanlario.worldwordtime;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int widget_preview = 0x7f040015;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WorldWordTime = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int word_clock_widget_info = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class font {
        public static int anton = 0x7f050000;
        public static int caveat = 0x7f050001;
        public static int courier_prime = 0x7f050002;
        public static int pacifico = 0x7f050003;

        private font() {
        }
    }

    public static final class layout {
        public static int widget_generic = 0x7f080009;
        public static int widget_loading = 0x7f08000a;
        public static int widget_preview_sample = 0x7f08000b;

        private layout() {
        }
    }

    public static final class id {
        public static int widget_root = 0x7f060058;
        public static int widget_text = 0x7f06005a;
        public static int widget_label = 0x7f060057;
        public static int widget_settings_btn = 0x7f060059;

        private id() {
        }
    }
}
