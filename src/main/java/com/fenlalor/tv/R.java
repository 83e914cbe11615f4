package com.fenlalor.tv;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppBaseTheme = 2131755018;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_control_acticy = 2131427356;
        public static int activity_screen = 2131427365;
        public static int devicelistcell = 2131427389;

        private layout() {
        }
    }

    public static final class id {
        public static int btnSearch = 2131230835;
        public static int device_list_view = 2131230913;
        public static int end = 2131230943;
        public static int image = 2131231011;
        public static int left_Textview = 2131231075;
        public static int name = 2131231170;
        public static int play = 2131231215;
        public static int progress_bar = 2131231232;
        public static int recipe_list_detail = 2131231241;
        public static int recipe_list_subtitle = 2131231242;
        public static int recipe_list_text_layout = 2131231243;
        public static int recipe_list_title = 2131231244;
        public static int right_Textview = 2131231256;
        public static int seekBar = 2131231305;
        public static int title = 2131231413;
        public static int title_layout = 2131231418;

        private id() {
        }
    }

    public static final class drawable {
        public static int alertdialogroun = 2131165304;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_provider = 2131886082;
        public static int network_config = 2131886083;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int bf = 2131558403;
        public static int end = 2131558411;
        public static int i = 2131558419;
        public static int set = 2131558447;
        public static int swi = 2131558450;
        public static int tv = 2131558455;
        public static int wifi = 2131558460;
        public static int zt = 2131558473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }
}
