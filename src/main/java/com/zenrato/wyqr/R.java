package com.zenrato.wyqr;

public final class R {
    private R() {
    }

    public static final class array {
        public static int notes_templates = 0x7f030001;

        public static int print_templates = 0x7f030002;

        private array() {
        }
    }

    public static final class color {
        public static int bg_background = 0x7f060021;

        public static int bg_input = 0x7f060022;

        public static int bg_instruction = 0x7f060023;

        public static int bg_surface = 0x7f060024;

        public static int black = 0x7f060025;

        public static int border_input = 0x7f060026;

        public static int brand_on_primary = 0x7f060027;

        public static int brand_on_secondary = 0x7f060028;

        public static int brand_primary = 0x7f060029;

        public static int brand_primary_variant = 0x7f06002a;

        public static int brand_secondary = 0x7f06002b;

        public static int purple_200 = 0x7f060300;

        public static int purple_500 = 0x7f060301;

        public static int purple_700 = 0x7f060302;

        public static int status_bar = 0x7f060309;

        public static int teal_200 = 0x7f060310;

        public static int teal_700 = 0x7f060311;

        public static int text_instruction = 0x7f060312;

        public static int text_primary = 0x7f060313;

        public static int text_secondary = 0x7f060314;

        public static int white = 0x7f060317;

        private color() {
        }
    }

    public static final class dimen {
        public static int corner_radius_medium = 0x7f07005d;

        public static int corner_radius_small = 0x7f07005e;

        public static int edittext_height = 0x7f070092;

        public static int spacing_l = 0x7f070317;

        public static int spacing_m = 0x7f070318;

        public static int spacing_s = 0x7f070319;

        public static int spacing_xl = 0x7f07031a;

        public static int spacing_xs = 0x7f07031b;

        public static int text_size_body = 0x7f07031c;

        public static int text_size_button = 0x7f07031d;

        public static int text_size_hint = 0x7f07031e;

        public static int text_size_instruction = 0x7f07031f;

        public static int text_size_switch = 0x7f070320;

        public static int touch_target = 0x7f070329;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_popup_menu = 0x7f08007a;

        public static int border_style = 0x7f08007b;

        public static int button_toggle_background = 0x7f080084;

        public static int edittext_background = 0x7f08008a;

        public static int ic_launcher_background = 0x7f08008f;

        public static int ic_launcher_foreground = 0x7f080090;

        public static int ic_switch = 0x7f080099;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_api_settings = 0x7f090030;

        public static int action_connect_printer = 0x7f090038;

        public static int action_license_check = 0x7f09003d;

        public static int action_machine_code = 0x7f09003e;

        public static int buttonCancel = 0x7f09005f;

        public static int buttonPrint = 0x7f090061;

        public static int buttonSearchPaired = 0x7f090062;

        public static int buttonToggleInput = 0x7f090063;

        public static int editTextBargoods = 0x7f09009f;

        public static int editTextPrintCount = 0x7f0900a0;

        public static int editTextPromo = 0x7f0900a1;

        public static int spinnerNotesTemplate = 0x7f090183;

        public static int spinnerPrintTemplate = 0x7f090184;

        public static int switchAutoPrint = 0x7f090199;

        public static int textViewPrinterStatus = 0x7f0901af;

        public static int toolbar = 0x7f0901bf;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 0x7f0e0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_background = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001d;

        public static int auto_print = 0x7f11001f;

        public static int biglable = 0x7f110020;

        public static int button_cancel = 0x7f110027;

        public static int button_print = 0x7f110028;

        public static int button_search_printer = 0x7f110029;

        public static int default_print_count = 0x7f110034;

        public static int disconnect_printer = 0x7f110036;

        public static int hint_barcode = 0x7f11003f;

        public static int hint_promo_code = 0x7f110040;

        public static int hint_promo_full = 0x7f110041;

        public static int input_mode_barcode = 0x7f110043;

        public static int input_mode_huohao = 0x7f110044;

        public static int label_barcode = 0x7f110047;

        public static int label_huohao = 0x7f110048;

        public static int license_blocked_msg = 0x7f110049;

        public static int license_blocked_title = 0x7f11004a;

        public static int license_checking_msg = 0x7f11004b;

        public static int license_checking_title = 0x7f11004c;

        public static int license_exit = 0x7f11004d;

        public static int license_expire_days = 0x7f11004e;

        public static int license_expire_days_device = 0x7f11004f;

        public static int license_expire_expired = 0x7f110050;

        public static int license_expire_expired_device = 0x7f110051;

        public static int license_expire_permanent = 0x7f110052;

        public static int license_expire_unknown = 0x7f110053;

        public static int license_expired_offline = 0x7f110054;

        public static int license_grace_msg = 0x7f110055;

        public static int license_ok_toast = 0x7f110056;

        public static int license_retry = 0x7f110057;

        public static int machine_code_copied = 0x7f110069;

        public static int machine_code_copy = 0x7f11006a;

        public static int machine_code_msg = 0x7f11006b;

        public static int machine_code_title = 0x7f11006c;

        public static int manual_print = 0x7f11006d;

        public static int menu_api_settings = 0x7f110084;

        public static int menu_connect_printer = 0x7f110085;

        public static int menu_license_check = 0x7f110086;

        public static int menu_machine_code = 0x7f110087;

        public static int notes_promo = 0x7f1100c8;

        public static int print_count_hint = 0x7f1100d0;

        public static int printer_connected = 0x7f1100d1;

        public static int printer_disconnected = 0x7f1100d2;

        public static int scan_barcode_hint = 0x7f1100d5;

        public static int scan_instruction = 0x7f1100d6;

        public static int search_paired_printer = 0x7f1100da;

        public static int search_unpaired_printer = 0x7f1100db;

        public static int select_change = 0x7f1100e0;

        public static int smalllable = 0x7f1100e3;

        public static int toast_cancelled = 0x7f1100e5;

        public static int toast_connecting_printer = 0x7f1100e6;

        public static int toast_fill_fields = 0x7f1100e7;

        public static int toast_print_content = 0x7f1100e8;

        public static int toggle_input_mode = 0x7f1100e9;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_WYQR_Popup = 0x7f1202e4;

        public static int Theme_WYQR = 0x7f120271;

        public static int Widget_WYQR_PopupMenu_Overflow = 0x7f12045e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140001;

        public static int file_paths = 0x7f140002;

        public static int network_security_config = 0x7f140003;

        private xml() {
        }
    }
}
