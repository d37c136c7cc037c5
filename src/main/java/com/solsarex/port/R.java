package com.solsarex.port;

public final class R {

    private R() {
    }

    public static final class color {

        public static int nb_bone = 2130771968;
        public static int nb_gold = 2130771969;
        public static int nb_neon = 2130771970;
        public static int nb_void = 2130771971;

        private color() {
        }
    }

    public static final class drawable {

        public static int nb_dialog_bg = 2130837504;
        public static int shadow_ll = 2130837505;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_app = 2130903040;
        public static int ic_app_background = 2130903041;
        public static int ic_app_foreground = 2130903042;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int trailer = 2130968576;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 2131034112;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 2131099648;
        public static int NbDialog = 2131099649;

        private style() {
        }
    }

    public static final class xml {

        public static int game_mode_config = 2131165184;

        private xml() {
        }
    }
}
