package com.solvalix;

public final class R {
    private R() {}

    public static final class color {
        public static int background_progress_color = 2131099686;
        public static int background_video_color = 2131099687;
        public static int black = 2131099691;
        public static int black_translucent = 2131099692;
        public static int colorAccent = 2131099721;
        public static int colorPrimary = 2131099722;
        public static int colorPrimaryDark = 2131099723;
        public static int line_button = 2131099869;
        public static int line_color = 2131099870;
        public static int progress_color = 2131100571;
        public static int red = 2131100573;
        public static int shadow_color = 2131100587;
        public static int top_bottom = 2131100611;
        public static int trim_color = 2131100612;
        public static int white = 2131100616;

        private color() {}
    }

    public static final class drawable {
        public static int airpodsmax = 2131230839;
        public static int arrow_trianglehead_left_and_right_righttriangle_left_righttriangle_right = 2131230842;
        public static int arrow_uturn_backward = 2131230843;
        public static int arrow_uturn_forward = 2131230844;
        public static int chevron_compact_left = 2131230868;
        public static int chevron_compact_right = 2131230869;
        public static int chevron_right_with_bg = 2131230870;
        public static int crop = 2131230921;
        public static int exclamationmark_triangle_fill = 2131230938;
        public static int pause_fill = 2131231222;
        public static int play_fill = 2131231225;
        public static int rotate_left = 2131231230;
        public static int rounded_progress_indicator = 2131231231;
        public static int rounded_yellow_left_background = 2131231232;
        public static int rounded_yellow_right_background = 2131231233;
        public static int speaker_slash_fill = 2131231239;
        public static int speaker_wave_2_fill = 2131231240;
        public static int thumb_container_bg = 2131231254;
        public static int yellow_border = 2131231258;

        private drawable() {}
    }

    public static final class id {
        public static int audioBannerView = 2131361887;
        public static int cancelBtn = 2131361915;
        public static int cropBtn = 2131361976;
        public static int currentTime = 2131361981;
        public static int endTime = 2131362026;
        public static int failToLoadBtn = 2131362090;
        public static int flipBtn = 2131362114;
        public static int headerText = 2131362150;
        public static int headerView = 2131362151;
        public static int icon_video_play = 2131362174;
        public static int layout = 2131362216;
        public static int leadingChevron = 2131362217;
        public static int leadingHandle = 2131362218;
        public static int leadingOverlay = 2131362219;
        public static int loadingIndicator = 2131362233;
        public static int muteBtn = 2131362302;
        public static int progressIndicator = 2131362359;
        public static int redoBtn = 2131362368;
        public static int rotateBtn = 2131362387;
        public static int saveBtn = 2131362391;
        public static int speedBtn = 2131362446;
        public static int startTime = 2131362461;
        public static int thumbnailContainer = 2131362508;
        public static int timingStackView = 2131362513;
        public static int trailingChevron = 2131362522;
        public static int trailingHandle = 2131362523;
        public static int trailingOverlay = 2131362524;
        public static int transformRow = 2131362526;
        public static int trimmerContainer = 2131362539;
        public static int trimmerContainerBg = 2131362540;
        public static int trimmerContainerWrapper = 2131362541;
        public static int trimmerView = 2131362542;
        public static int undoBtn = 2131362544;
        public static int videoContainer = 2131362551;
        public static int video_loader = 2131362554;

        private id() {}
    }

    public static final class layout {
        public static int video_trimmer_view = 2131558587;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131886111;
        public static int cancel = 2131886126;
        public static int compressed_done = 2131886211;
        public static int compressing = 2131886212;
        public static int open_permission = 2131886457;
        public static int recording = 2131886495;
        public static int save = 2131886497;
        public static int trim_color = 2131886520;
        public static int trimmed_done = 2131886521;
        public static int video_record_des = 2131886523;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2132082692;

        private xml() {}
    }
}
