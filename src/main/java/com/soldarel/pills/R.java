package com.soldarel.pills;

public final class R {
    public static final class drawable {
        public static int ic_launcher=0x7f02005e;
    }
    public static final class string {
        public static int app_name=0x7f060000;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f070000;
        public static int AppTheme=0x7f070001;
    }
}
