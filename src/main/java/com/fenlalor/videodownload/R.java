package com.fenlalor.videodownload;

public final class R {
    private R() {
    }

    public static final class style {
        public static int m3u8Download = 2131756113;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_download_m3u8 = 2131427358;
        public static int dialog_uaoan_layout = 2131427391;
        public static int down_item = 2131427400;
        public static int loading_dialog = 2131427432;

        private layout() {
        }
    }

    public static final class id {
        public static int DownloadItem_v = 2131230728;
        public static int VideoDownloadListActivity_v = 2131230741;
        public static int card = 2131230846;
        public static int jdt1 = 2131231060;
        public static int kp1 = 2131231067;
        public static int layout = 2131231069;
        public static int lb1 = 2131231072;
        public static int no = 2131231182;
        public static int no_text = 2131231185;
        public static int ok = 2131231193;
        public static int ok_text = 2131231194;
        public static int progress = 2131231230;
        public static int seek = 2131231304;
        public static int size = 2131231320;
        public static int title = 2131231413;
        public static int tx1 = 2131231448;
        public static int url = 2131231464;
        public static int wb1 = 2131231492;
        public static int wb2 = 2131231493;
        public static int wb3 = 2131231494;
        public static int wb4 = 2131231495;
        public static int wb5 = 2131231496;
        public static int wb6 = 2131231497;
        public static int ws = 2131231505;
        public static int xxbj1 = 2131231512;
        public static int xxbj2 = 2131231513;
        public static int xxbj3 = 2131231514;
        public static int xxbj4 = 2131231515;
        public static int xxbj5 = 2131231516;
        public static int xxbj6 = 2131231517;
        public static int zt = 2131231524;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int fengexian = 2131034212;
        public static int home = 2131034240;
        public static int white = 2131034797;

        private color() {
        }
    }

    public static final class mipmap {
        public static int dele = 2131558406;
        public static int end = 2131558411;
        public static int i = 2131558419;

        private mipmap() {
        }
    }
}
