package com.valrarix.callback;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int ic_launcher_background = 0x7f050060;

        public static int logo_background = 0x7f050061;

        public static int purple_200 = 0x7f0503A5;

        public static int purple_500 = 0x7f0503A6;

        public static int purple_700 = 0x7f0503A7;

        public static int teal_200 = 0x7f0503B4;

        public static int teal_700 = 0x7f0503B5;

        public static int white = 0x7f0503B8;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_gradient = 0x7f07007A;

        public static int border_bottom = 0x7f07007B;

        public static int character1_1 = 0x7f070084;

        public static int character1_2 = 0x7f070085;

        public static int ic_dialog_info = 0x7f070095;

        public static int ic_image = 0x7f070098;

        public static int ic_launcher_background = 0x7f07009A;

        public static int ic_launcher_foreground = 0x7f07009B;

        public static int ic_layers = 0x7f07009C;

        public static int ic_notification = 0x7f0700A5;

        public static int ic_phone = 0x7f0700A6;

        public static int ic_security_lock = 0x7f0700A8;

        public static int ic_sms = 0x7f0700A9;

        public static int ic_touch = 0x7f0700AA;

        public static int logo = 0x7f0700AB;

        public static int logo_line = 0x7f0700AC;

        public static int rounded_background = 0x7f0700F6;

        public static int transparent_white_background = 0x7f0700FA;
    }

    public static final class id {
        private id() {}

        public static int btnCancel = 0x7f080069;

        public static int btnClose = 0x7f08006A;

        public static int btnConfirm = 0x7f08006B;

        public static int buttonLogin = 0x7f08006C;

        public static int char1 = 0x7f08007A;

        public static int char2 = 0x7f08007B;

        public static int editTextId = 0x7f0800B8;

        public static int editTextPw = 0x7f0800B9;

        public static int ivConfirmImage = 0x7f0800F8;

        public static int ivDialogIcon = 0x7f0800F9;

        public static int ivThumb = 0x7f0800FA;

        public static int logoImage = 0x7f080107;

        public static int recyclerViewTemplates = 0x7f080183;

        public static int swipeRefreshLayout = 0x7f0801CB;

        public static int textViewTitle = 0x7f0801E3;

        public static int titleText = 0x7f0801F0;

        public static int tvConfirmContent = 0x7f080202;

        public static int tvConfirmTitle = 0x7f080203;

        public static int tvContent = 0x7f080204;

        public static int tvDialogMessage = 0x7f080205;

        public static int tvDialogTitle = 0x7f080206;

        public static int tvType = 0x7f080207;

        public static int webView = 0x7f080218;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 0x7f0B001C;

        public static int activity_main = 0x7f0B001D;

        public static int activity_popup_selection = 0x7f0B001E;

        public static int activity_splash = 0x7f0B001F;

        public static int dialog_permission_guide = 0x7f0B0030;

        public static int dialog_simple_guide = 0x7f0B0031;

        public static int dialog_template_confirm = 0x7f0B0032;

        public static int item_popup_template = 0x7f0B0035;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0D0000;

        public static int ic_launcher_foreground = 0x7f0D0001;

        public static int ic_launcher_round = 0x7f0D0002;

        public static int logo = 0x7f0D0003;

        public static int logo_foreground = 0x7f0D0004;

        public static int logo_round = 0x7f0D0005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0F001C;
    }

    public static final class style {
        private style() {}

        public static int Theme_Callback = 0x7f100265;

        public static int Theme_Transparent = 0x7f1002B9;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120001;

        public static int data_extraction_rules = 0x7f120002;

        public static int file_paths = 0x7f120003;

        public static int network_security_config = 0x7f120009;
    }
}
