package com.prideza.sdk2;

public final class R {
    private R() {
    }

    public static final class array {
        public static int connect_method = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099704;
        public static int colorPrimary = 2131099705;
        public static int colorPrimaryDark = 2131099706;

        private color() {
        }
    }

    public static final class drawable {
        public static int psdk_bg_rect_white = 2131230945;
        public static int psdk_button_bg_oval = 2131230946;
        public static int psdk_ic_add = 2131230947;
        public static int psdk_ic_return = 2131230948;
        public static int psdk_ic_search = 2131230949;
        public static int psdk_rectangle_strock = 2131230950;

        private drawable() {
        }
    }

    public static final class id {
        public static int add = 2131296327;
        public static int back = 2131296341;
        public static int btn_cancel = 2131296349;
        public static int btn_ok = 2131296350;
        public static int et_gateway = 2131296425;
        public static int et_ip = 2131296426;
        public static int et_netmask = 2131296427;
        public static int et_port = 2131296428;
        public static int img_search = 2131296466;
        public static int list_view = 2131296485;
        public static int progress = 2131296592;
        public static int progress_search = 2131296595;
        public static int sw_filter = 2131296664;
        public static int text = 2131296680;
        public static int text2 = 2131296681;
        public static int text_search = 2131296691;
        public static int tv_my_ip = 2131296715;

        private id() {
        }
    }

    public static final class layout {
        public static int psdk_activity_printer_connect = 2131492966;
        public static int psdk_dialog_add_device = 2131492967;
        public static int psdk_dialog_loading = 2131492968;
        public static int psdk_dialog_set_ip = 2131492969;
        public static int psdk_widget_text_item = 2131492970;

        private layout() {
        }
    }

    public static final class string {
        public static int add_device = 2131820571;
        public static int change_ip_address = 2131820586;
        public static int connect_fail = 2131820591;
        public static int connect_lost = 2131820592;
        public static int connect_printer = 2131820593;
        public static int connected = 2131820594;
        public static int connecting = 2131820595;
        public static int device_list = 2131820597;
        public static int filter = 2131820604;
        public static int gateway = 2131820605;
        public static int ip_address = 2131820613;
        public static int loading = 2131820632;
        public static int my_ip_address = 2131820742;
        public static int netmask = 2131820743;
        public static int permission_not_granted = 2131820750;
        public static int port = 2131820751;
        public static int prompt_invalid_ip = 2131820755;
        public static int prompt_invalid_ip_port = 2131820756;
        public static int search = 2131820759;
        public static int search_completed = 2131820760;
        public static int searching = 2131820765;
        public static int wifi_not_connect = 2131820778;

        private string() {
        }
    }
}
