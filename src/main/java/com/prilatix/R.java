package com.prilatix;

public final class R {

    private R() {}

    public static final class layout {

        private layout() {}

        public static int launch_screen = 2131427389;
    }

    public static final class style {

        private style() {}

        public static int SplashScreen_SplashAnimation = 2131820999;
        public static int SplashScreen_SplashTheme = 2131821000;
        public static int SplashViewTheme = 2131821001;
    }
}
