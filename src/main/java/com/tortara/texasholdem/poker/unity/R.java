package com.tortara.texasholdem.poker.unity;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int notification_icon = 2131231010;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886179;

        private string() {
        }
    }

    public static final class style {
        public static final int CutoutTheme = 2131951815;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132082692;

        private xml() {
        }
    }
}
