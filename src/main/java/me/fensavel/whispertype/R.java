package me.fensavel.whispertype;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static int btn_delete = 2131230827;
        public static int btn_download = 2131230828;
        public static int btn_import = 2131230831;
        public static int btn_use = 2131230835;
        public static int emoji_result_grid = 2131230915;
        public static int emoji_search_back = 2131230916;
        public static int emoji_search_clear = 2131230917;
        public static int emoji_search_entry = 2131230918;
        public static int incognito_glyph = 2131230973;
        public static int keyboard_root = 2131230983;
        public static int language_help = 2131230985;
        public static int language_label = 2131230986;
        public static int language_picker = 2131230987;
        public static int model_description = 2131231029;
        public static int model_picker = 2131231030;
        public static int model_progress = 2131231031;
        public static int model_status = 2131231032;
        public static int panel_host = 2131231114;
        public static int row0 = 2131231147; public static int row1 = 2131231148; public static int row2 = 2131231149; public static int row3 = 2131231150; public static int row4 = 2131231151;
        public static int setup_scroll = 2131231179;
        public static int suggestion_row = 2131231221;
        public static int switch_auto_space = 2131231224;
        public static int switch_double_space = 2131231225;
        public static int switch_enter_new_line = 2131231226;
        public static int switch_haptic = 2131231227;
        public static int switch_incognito = 2131231228;
        public static int switch_sentence_caps = 2131231229;
        public static int cursor_bar = 2131230872;
        public static int btn_emoji_strip = 2131230829;
        public static int btn_clipboard = 2131230826;
        public static int emoji_search_query = 2131230919;
        public static int btn_enable_ime = 2131230830;
        public static int btn_mic = 2131230832;
        public static int btn_select_ime = 2131230833;
        public static int btn_settings = 2131230834;
        public static int status_bar = 2131231215;
        public static int status_text = 2131231216;
        public static int test_input = 2131231246;
    }
    public static final class layout {
        private layout() {}
        public static int keyboard_view = 2131427378;
        public static int activity_settings = 2131427356;
        public static int activity_setup = 2131427357;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_backspace = 2131165320;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_mic = 2131165336;
        public static int ic_settings = 2131165343;
        public static int ic_shift = 2131165344;
        public static int key_background = 2131165345;
        public static int key_background_action = 2131165346;
        public static int key_background_mic = 2131165347;
        public static int key_background_special = 2131165348;
    }
    public static final class string {
        private string() {}
        public static int error_import_read = 2131689552;
        public static int error_import_invalid = 2131689550;
        public static int error_import_io = 2131689551;
        public static int imported_model_title = 2131689565;
        public static int model_language_label = 2131689617;
        public static int model_language_help = 2131689616;
        public static int step_select = 2131689732;
        public static int step_select_desc = 2131689733;
        public static int language_auto_detect = 2131689567;
        public static int sherpa_models_docs = 2131689717;
        public static int status_transcribing = 2131689725;
        public static int status_listening_elapsed = 2131689722;
        public static int status_listening = 2131689721;
        public static int active_import_description = 2131689499;
        public static int pref_incognito = 2131689707;
        public static int error_no_audio = 2131689554;
        public static int btn_download_model = 2131689515;
        public static int error_mic_permission = 2131689553;
        public static int status_partial_transcription = 2131689723;
        public static int error_no_model = 2131689555;
        public static int model_status_import_installed = 2131689619;
        public static int model_status_import_slot = 2131689620;
        public static int toast_model_ready = 2131689736;
        public static int hint_test = 2131689562;
        public static int settings_title = 2131689714;
        public static int status_ready = 2131689724;
        public static int btn_open_settings = 2131689519;
        public static int model_status_active = 2131689618;
        public static int btn_use_model = 2131689522;
        public static int error_transcription = 2131689556;
        public static int btn_delete_model = 2131689514;
        public static int model_importing = 2131689615;
        public static int app_name = 2131689501;
        public static int model_help = 2131689614;
        public static int model_status_installed = 2131689621;
        public static int subtype_en_us = 2131689734;
        public static int step_enable_desc = 2131689729;
        public static int setup_subtitle = 2131689715;
        public static int btn_test_field = 2131689521;
        public static int btn_select_ime = 2131689520;
        public static int setup_title = 2131689716;
        public static int pref_haptic = 2131689706;
        public static int model_status_not_installed = 2131689622;
        public static int btn_open_ime_settings = 2131689518;
        public static int pref_sentence_caps = 2131689708;
        public static int pref_enter_new_line = 2131689705;
        public static int ime_name = 2131689564;
        public static int step_api_desc = 2131689727;
        public static int pref_double_space = 2131689704;
        public static int pref_auto_space = 2131689703;
        public static int step_mic_desc = 2131689731;
        public static int btn_import_model = 2131689517;
        public static int cursor_right = 2131689540;
        public static int cursor_sel = 2131689541;
        public static int cursor_left = 2131689539;
        public static int cursor_word_right = 2131689543;
        public static int cursor_word_left = 2131689542;
        public static int clipboard_title = 2131689537;
        public static int clipboard_clear_confirm = 2131689535;
        public static int clipboard_clear = 2131689534;
        public static int clipboard_empty = 2131689536;
        public static int step_api = 2131689726;
        public static int step_enable = 2131689728;
        public static int btn_grant_mic = 2131689516;
        public static int step_mic = 2131689730;
        public static int emoji_search_hint = 2131689546;
        public static int emoji_search_clear = 2131689545;
        public static int emoji_search_back = 2131689544;
        public static int emoji_search_no_results = 2131689547;
    }
    public static final class color {
        private color() {}
        public static int status_bar_bg = 2131035075;
        public static int key_bg = 2131034208;
        public static int key_bg_action = 2131034209;
        public static int key_bg_mic = 2131034210;
        public static int suggestion_chip = 2131035077;
        public static int surface = 2131035078;
        public static int key_text_secondary = 2131034215;
        public static int keyboard_bg = 2131034216;
        public static int key_text = 2131034214;
        public static int key_bg_special = 2131034213;
        public static int accent = 2131034137;
        public static int status_warn = 2131035076;
        public static int key_bg_pressed = 2131034212;
        public static int key_bg_mic_active = 2131034211;
        public static int on_surface = 2131035059;
    }
    public static final class style {
        private style() {}
        public static int Theme_WhisperType = 2131755888;
    }
    public static final class xml {
        private xml() {}
        public static int method = 2131886085;
    }
}
