package com.teltanor;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_camera_capture_background = 2131034219;
        public static int ic_camera_switch_background = 2131034220;
        public static int oneway_logo_background = 2131034877;
        public static int red = 2131034886;
        public static int white = 2131034901;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_camera_capture_foreground = 2131165347;
        public static int ic_camera_switch_foreground = 2131165348;
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_tick = 2131165362;
        public static int oneway_logo_background = 2131165436;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_camera_switch = 2131230820;
        public static int btn_capture = 2131230821;
        public static int btn_find_location = 2131230822;
        public static int btn_get_location = 2131230823;
        public static int btn_ok = 2131230824;
        public static int camera_preview = 2131230828;
        public static int image_view = 2131230956;
        public static int lbl_version = 2131230969;
        public static int main = 2131230980;
        public static int screen_image = 2131231113;
        public static int splash_screen_image = 2131231149;
        public static int txt_location = 2131231221;
        public static int web_view = 2131231236;
        public static int webview = 2131231237;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home = 2131427356;
        public static int activity_location = 2131427357;
        public static int activity_splash = 2131427358;
        public static int camera_activity = 2131427359;
        public static int camera_image_preview_activity = 2131427360;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int oneway_logo = 2131558402;
        public static int oneway_logo_foreground = 2131558403;
        public static int oneway_logo_image = 2131558404;
        public static int oneway_logo_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int camera_shutter_sound = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_AndroidPayrollOneWay = 2131820619;
        public static int Theme_AndroidPayrollOneWay = 2131821068;
        public static int fab_3_rounded = 2131821672;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_provider_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }
}
