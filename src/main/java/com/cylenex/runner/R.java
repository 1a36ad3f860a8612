package com.cylenex.runner;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165298;
    }

    public static final class raw {
        private raw() {}
        public static int runner_order_chime = 2131492867;
        public static int runner_order_alert_en = 2131492864;
        public static int runner_order_alert_zh = 2131492866;
        public static int runner_order_alert_es = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }
}
