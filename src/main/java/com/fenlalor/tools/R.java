package com.fenlalor.tools;

public final class R {
    private R() {
    }

    public static final class style {
        public static int Widget_Theme_UaoanTools_MyView = 2131756111;

        private style() {
        }
    }

    public static final class layout {
        public static int sample_uaoan_status_layout_view = 2131427506;

        private layout() {
        }
    }

    public static final class id {
        public static int pressedlinear = 2131231228;
        public static int root_view = 2131231261;
        public static int void_no = 2131231486;
        public static int void_null = 2131231487;
        public static int void_void = 2131231488;
        public static int void_wifi = 2131231489;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165366;
        public static int ic_launcher_foreground = 2131165367;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558421;
        public static int ic_launcher_round = 2131558422;
        public static int sb = 2131558443;
        public static int voids = 2131558458;
        public static int wifi = 2131558460;
        public static int yc = 2131558466;

        private mipmap() {
        }
    }

    public static final class color {
        public static int gray_400 = 2131034215;
        public static int gray_600 = 2131034216;
        public static int light_blue_400 = 2131034241;
        public static int light_blue_600 = 2131034242;
        public static int white = 2131034797;

        private color() {
        }
    }
}
