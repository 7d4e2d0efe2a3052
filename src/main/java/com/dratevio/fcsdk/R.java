package com.dratevio.fcsdk;

public final class R {
    private R() {}
    public static final class color {
        public static int black 											 = 0x7f06002a;
        public static int white 											 = 0x7f060469;
        private color() {}
    }
    public static final class dimen {
        public static int fab_margin 										 = 0x7f0700f8;
        private dimen() {}
    }
    public static final class drawable {
        public static int ic_launcher_background 							 = 0x7f0801c2;
        public static int ic_launcher_foreground 							 = 0x7f0801c3;
        private drawable() {}
    }
    public static final class id {
        public static int button_first 										 = 0x7f0900bb;
        public static int button_second 									 = 0x7f0900bc;
        public static int fab 												 = 0x7f09019d;
        public static int nav_host_fragment_content_main 					 = 0x7f090332;
        public static int textview_first 									 = 0x7f0904b1;
        public static int textview_second 									 = 0x7f0904b2;
        public static int toolbar 											 = 0x7f0904c8;
        private id() {}
    }
    public static final class layout {
        public static int activity_main 									 = 0x7f0c0021;
        public static int content_main 										 = 0x7f0c007b;
        public static int fragment_first 									 = 0x7f0c00b7;
        public static int fragment_second 									 = 0x7f0c00b9;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher 										 = 0x7f0f0030;
        public static int ic_launcher_round 								 = 0x7f0f0031;
        private mipmap() {}
    }
    public static final class string {
        public static int action_settings                                    = 0x7f13013e;
        public static int app_name                                           = 0x7f130158;
        public static int first_fragment_label                               = 0x7f130296;
        public static int lorem_ipsum                                        = 0x7f130330;
        public static int next                                               = 0x7f1303c4;
        public static int previous                                           = 0x7f1303f6;
        public static int second_fragment_label                              = 0x7f1304a6;
        private string() {}
    }
    public static final class style {
        public static int Base_Theme_FCModule_Android 						 = 0x7f14005b;
        public static int Theme_FCModule_Android 							 = 0x7f14025d;
        private style() {}
    }
}
