package com.evvalia;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030002;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030003;

        private array() {}
    }

    public static final class drawable {
        public static int assets_images_icons_checkincelebrationcoin = 0x7f08007d;
        public static int assets_images_icons_checkinsurprisegift = 0x7f08007e;
        public static int assets_images_icons_checkinsurprisegiftopen = 0x7f08007f;
        public static int assets_images_icons_cvvinfo = 0x7f080080;
        public static int assets_images_icons_iconsasomdark = 0x7f080081;
        public static int assets_images_icons_missioncoinmini = 0x7f080082;
        public static int assets_images_icons_missioncompletioncelebration = 0x7f080083;
        public static int assets_images_icons_noresult = 0x7f080084;
        public static int assets_images_icons_oripaqueuehourglass = 0x7f080085;
        public static int assets_images_icons_pendingpayout = 0x7f080086;
        public static int assets_images_liveleaderboardtrophy = 0x7f080087;
        public static int assets_images_sasomoripalockup = 0x7f080088;
        public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0801d8;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0801d9;
        public static int node_modules_reactnativecalendars_src_img_down = 0x7f0801da;
        public static int node_modules_reactnativecalendars_src_img_up = 0x7f0801db;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 0x7f0801dc;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 0x7f0801dd;
        public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f0801de;
        public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f0801df;
        public static int node_modules_reactnativeratings_dist_images_bell = 0x7f0801e0;
        public static int node_modules_reactnativeratings_dist_images_heart = 0x7f0801e1;
        public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f0801e2;
        public static int node_modules_reactnativeratings_dist_images_star = 0x7f0801e3;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801e4;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801e5;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801e6;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801e7;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801e8;
        public static int rn_edit_text_material = 0x7f0801fc;
        public static int src_features_giftcard_images_balanceheaderbackground = 0x7f08020a;
        public static int src_features_giftcard_images_giftcardsample = 0x7f08020b;
        public static int src_features_giftcard_images_redeembackground = 0x7f08020c;
        public static int src_features_readytoship_assets_images_bid = 0x7f08020d;
        public static int src_features_readytoship_assets_images_emptyimg = 0x7f08020e;
        public static int src_features_readytoship_assets_images_lightbulb = 0x7f08020f;
        public static int src_features_readytoship_assets_images_r2suserprofile = 0x7f080210;
        public static int src_features_readytoship_assets_images_readytoship = 0x7f080211;
        public static int src_features_readytoship_assets_images_sparkles = 0x7f080212;
        public static int src_features_readytoship_assets_images_standard = 0x7f080213;
        public static int src_features_refreshlisting_assets_refreshdeckbackdrop = 0x7f080214;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b0045;

        private integer() {}
    }

    public static final class mipmap {
        public static int event_1010 = 0x7f0f0000;
        public static int event_1010_round = 0x7f0f0001;
        public static int event_99 = 0x7f0f0002;
        public static int event_99_round = 0x7f0f0003;
        public static int ic_launcher = 0x7f0f0004;
        public static int ic_launcher_round = 0x7f0f0005;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 0x7f11001b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110021;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110022;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110023;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110024;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110025;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110026;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110027;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110028;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f110029;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11002a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11002b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11002c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f11002d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f11002e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f11002f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110030;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001f;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120052;
        public static int com_google_firebase_crashlytics_version_control_info = 0x7f120053;
        public static int default_web_client_id = 0x7f120095;
        public static int expo_runtime_version = 0x7f1200e5;
        public static int facebook_app_id = 0x7f1200e9;
        public static int facebook_client_token = 0x7f1200ea;
        public static int fb_login_protocol_scheme = 0x7f1200ee;
        public static int firebase_database_url = 0x7f1200f7;
        public static int gcm_defaultSenderId = 0x7f1200f8;
        public static int google_api_key = 0x7f1200fc;
        public static int google_app_id = 0x7f1200fd;
        public static int google_crash_reporting_api_key = 0x7f1200fe;
        public static int google_maps_key = 0x7f1200ff;
        public static int google_storage_bucket = 0x7f120100;
        public static int project_id = 0x7f120181;
        public static int react_native_dev_server_ip = 0x7f12019e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f13000d;

        private style() {}
    }
}
