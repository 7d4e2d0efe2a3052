package com.seldavia.myvideoplayer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f06002a;
        public static int white = 0x7f060469;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int exit_video = 0x7f0801a3;
        public static int full_screen = 0x7f0801a8;
        public static int lock = 0x7f0801f3;
        public static int shrink_screen = 0x7f0802ac;
        public static int unlock = 0x7f0802d0;
        public static int video_backward_icon = 0x7f0802d6;
        public static int video_click_pause_selector = 0x7f0802d9;
        public static int video_click_play_selector = 0x7f0802da;
        public static int video_dialog_progress = 0x7f0802db;
        public static int video_forward_icon = 0x7f0802e0;
        public static int video_pause = 0x7f0802e5;
        public static int video_play = 0x7f0802e8;
        public static int video_progress = 0x7f0802eb;
        public static int video_seek_progress = 0x7f0802ec;
        public static int video_volume_progress_bg = 0x7f0802f4;
    }

    public static final class id {
        private id() {
        }

        public static int app_video_brightness = 0x7f09007c;
        public static int app_video_brightness_box = 0x7f09007d;
        public static int app_video_brightness_icon = 0x7f09007e;
        public static int back = 0x7f09008d;
        public static int back_tiny = 0x7f090092;
        public static int bottom_progressbar = 0x7f0900a8;
        public static int content = 0x7f090110;
        public static int current = 0x7f090139;
        public static int duration_image_tip = 0x7f090175;
        public static int duration_progressbar = 0x7f090176;
        public static int fullscreen = 0x7f0901fc;
        public static int layout_bottom = 0x7f090287;
        public static int layout_top = 0x7f09028a;
        public static int loading = 0x7f0902a3;
        public static int lock_screen = 0x7f0902a6;
        public static int progress = 0x7f0903aa;
        public static int small_close = 0x7f09044b;
        public static int start = 0x7f09046f;
        public static int surface_container = 0x7f090482;
        public static int thumb = 0x7f0904b4;
        public static int title = 0x7f0904bc;
        public static int total = 0x7f0904d0;
        public static int tv_current = 0x7f0904e7;
        public static int tv_duration = 0x7f0904eb;
        public static int volume_progressbar = 0x7f090539;
    }

    public static final class layout {
        private layout() {
        }

        public static int video_brightness = 0x7f0c019b;
        public static int video_layout_standard = 0x7f0c01a0;
        public static int video_progress_dialog = 0x7f0c01a2;
        public static int video_volume_dialog = 0x7f0c01a3;
    }
}
