package vn.ixlavel.myassistant;

/**
 * When a string takes format arguments, the call must supply every placeholder. A missing argument
 * throws MissingFormatArgumentException from java.util.Formatter at run time; it is not caught at
 * build time.
 */
public abstract class R$string {
    public static int account_not_logged_in_message = 0x7f13001b;
    public static int account_not_logged_in_title = 0x7f13001c;
    public static int add_address = 0x7f13001d;
    public static int add_address_address_hint = 0x7f13001e;
    public static int add_address_coordinates_hint = 0x7f13001f;
    public static int add_address_name_hint = 0x7f130020;
    public static int add_address_new_title = 0x7f130021;
    public static int address_named_list_title = 0x7f130022;
    public static int address_searched_list_title = 0x7f130023;
    public static int ai_connection_error = 0x7f130024;
    public static int ai_login_required = 0x7f130025;
    public static int ai_quota_exhausted = 0x7f130026;
    public static int ai_stop_farewell = 0x7f130027;
    public static int ai_thinking = 0x7f130028;
    public static int album = 0x7f130029;
    public static int app_name = 0x7f13002d;
    public static int app_update_available_message = 0x7f13002e;
    public static int app_update_available_title = 0x7f13002f;
    public static int app_update_button = 0x7f130030;
    public static int app_update_check_failed = 0x7f130031;
    public static int app_update_checking = 0x7f130032;
    public static int app_update_download_failed = 0x7f130033;
    public static int app_update_downloaded = 0x7f130034;
    public static int app_update_downloading = 0x7f130035;
    public static int app_update_installing = 0x7f130036;
    public static int app_update_later = 0x7f130037;
    public static int app_update_now = 0x7f130038;
    public static int app_update_up_to_date = 0x7f130039;
    public static int browse_image = 0x7f130042;
    public static int btn_default_assistant_active = 0x7f130043;
    public static int btn_default_assistant_set = 0x7f130044;
    public static int call_cancelled = 0x7f130045;
    public static int call_choose_contact = 0x7f130046;
    public static int call_confirm_for_contact = 0x7f130047;
    public static int call_confirm_for_number = 0x7f130048;
    public static int call_confirm_prompt = 0x7f130049;
    public static int call_failed = 0x7f13004a;
    public static int call_placing = 0x7f130052;
    public static int cd_app_icon = 0x7f130053;
    public static int cd_close = 0x7f130054;
    public static int cd_listen = 0x7f130055;
    public static int cd_next = 0x7f130056;
    public static int cd_open_in_youtube = 0x7f130057;
    public static int cd_play = 0x7f130058;
    public static int cd_play_pause = 0x7f130059;
    public static int cd_previous = 0x7f13005a;
    public static int cd_resize = 0x7f13005b;
    public static int cd_show_video_list = 0x7f13005c;
    public static int chat_package_button_format = 0x7f130060;
    public static int chat_package_cancel_label = 0x7f130061;
    public static int chat_package_experience_label = 0x7f130062;
    public static int chat_package_long_haul_label = 0x7f130063;
    public static int chat_package_small_label = 0x7f130064;
    public static int chat_package_standard_label = 0x7f130065;
    public static int chat_quota_free = 0x7f130066;
    public static int chat_quota_guide = 0x7f130067;
    public static int chat_quota_loading = 0x7f130068;
    public static int chat_quota_login_hint = 0x7f130069;
    public static int chat_quota_premium = 0x7f13006a;
    public static int chat_quota_premium_with_balance = 0x7f13006b;
    public static int chat_quota_remaining = 0x7f13006c;
    public static int chat_topup_failed = 0x7f13006d;
    public static int chat_topup_login_required = 0x7f13006e;
    public static int chat_topup_opening = 0x7f13006f;
    public static int chat_topup_settings_button = 0x7f130070;
    public static int chat_topup_short = 0x7f130071;
    public static int chat_topup_title = 0x7f130072;
    public static int close_window = 0x7f130076;
    public static int crash_log_email_subject = 0x7f13008b;
    public static int crash_log_info = 0x7f13008c;
    public static int crash_log_share_chooser = 0x7f13008d;
    public static int crop_failed = 0x7f13008e;
    public static int current_time_text = 0x7f13008f;
    public static int default_map = 0x7f130091;
    public static int default_web_client_id = 0x7f130094;
    /**
     * AlertDialog.Builder has setTitle, setMessage and button-setter overloads that accept these
     * IDs directly and resolve them against the builder's context.
     */
    public static int dialog_no = 0x7f130096;
    public static int dialog_yes = 0x7f130097;
    public static int donate = 0x7f130098;
    public static int donate_info = 0x7f130099;
    public static int dont_select_croped_image = 0x7f13009a;
    public static int error = 0x7f13009c;
    public static int error_message_can_not_empty = 0x7f1300a1;
    public static int error_message_name_exist = 0x7f1300aa;
    public static int error_message_wrong_shared_url = 0x7f1300b2;
    public static int exit = 0x7f1300b3;
    public static int exit_help = 0x7f1300b4;
    public static int first_fragment_label = 0x7f1300ef;
    public static int folder = 0x7f1300f0;
    /**
     * The names gcm_defaultSenderId, google_api_key, google_app_id,
     * google_crash_reporting_api_key, google_storage_bucket and project_id match the ones Google
     * services libraries look up by name through Resources.getIdentifier. Renaming any of them
     * breaks that lookup without a compile error.
     */
    public static int gcm_defaultSenderId = 0x7f1300f1;
    public static int google_api_key = 0x7f1300f2;
    public static int google_app_id = 0x7f1300f3;
    public static int google_crash_reporting_api_key = 0x7f1300f4;
    public static int google_storage_bucket = 0x7f1300f5;
    public static int help = 0x7f1300f6;
    public static int image_load_failed = 0x7f1300f9;
    public static int item_header_placeholder = 0x7f1300fc;
    public static int item_song_artist_placeholder = 0x7f1300fd;
    public static int item_song_title_placeholder = 0x7f1300fe;
    public static int launcher_assistant = 0x7f130100;
    public static int list_by = 0x7f130101;
    public static int list_by_album = 0x7f130102;
    public static int list_by_artist = 0x7f130103;
    public static int list_by_folder = 0x7f130104;
    public static int listening = 0x7f130105;
    public static int listening_hint = 0x7f130106;
    public static int logout_confirm_cancel = 0x7f130107;
    public static int logout_confirm_message = 0x7f130108;
    public static int logout_confirm_title = 0x7f130109;
    public static int logout_confirm_yes = 0x7f13010a;
    public static int lorem_ipsum = 0x7f13010b;
    public static int loudness_scan_done = 0x7f13010c;
    /**
     * Any API that takes text, such as TextToSpeech.speak, needs the string resolved with
     * getString first. Passing the ID through String.valueOf would produce the number's digits
     * instead of the text.
     */
    public static int loudness_scan_done_speech = 0x7f13010d;
    public static int loudness_scan_overlay = 0x7f13010e;
    public static int loudness_scan_progress_count = 0x7f13010f;
    public static int loudness_scan_progress_message = 0x7f130110;
    public static int loudness_scan_speech = 0x7f130111;
    public static int map_apps_advisory_later = 0x7f13015b;
    public static int map_apps_advisory_message = 0x7f13015c;
    public static int map_apps_advisory_missing = 0x7f13015d;
    public static int map_apps_advisory_title = 0x7f13015e;
    public static int map_apps_install_google_maps = 0x7f13015f;
    public static int map_apps_install_waze = 0x7f130160;
    public static int map_default_auto = 0x7f130161;
    public static int map_no_apps_installed = 0x7f130162;
    public static int message_cannot_recognize_address = 0x7f13017f;
    public static int mic_permission_denied = 0x7f130180;
    public static int mic_permission_denied_speech = 0x7f130181;
    public static int minimize_song = 0x7f130182;
    public static int music_library_empty = 0x7f1301c1;
    public static int music_no_sources = 0x7f1301c2;
    public static int music_not_found_fallback = 0x7f1301c3;
    public static int music_offline_not_found_searching_online = 0x7f1301c4;
    public static int music_source_drag_hint = 0x7f1301c5;
    public static int music_source_install_advisory = 0x7f1301c6;
    public static int music_source_install_message = 0x7f1301c7;
    public static int music_source_install_spotify = 0x7f1301c8;
    public static int music_source_install_title = 0x7f1301c9;
    public static int music_source_install_youtube = 0x7f1301ca;
    public static int music_source_local = 0x7f1301cb;
    public static int music_source_not_installed = 0x7f1301cc;
    public static int music_source_order_label = 0x7f1301cd;
    public static int music_source_order_note = 0x7f1301ce;
    public static int music_source_spotify = 0x7f1301cf;
    public static int music_source_youtube = 0x7f1301d0;
    public static int name_address_dialog_title = 0x7f1301d1;
    public static int name_address_hint = 0x7f1301d2;
    public static int name_address_title_for = 0x7f1301d3;
    public static int named_address = 0x7f1301d4;
    public static int next = 0x7f1301d8;
    public static int next_song = 0x7f1301d9;
    public static int no_image_short = 0x7f1301da;
    public static int online_help = 0x7f1301dc;
    public static int overlay_dialog_cancel = 0x7f1301dd;
    public static int overlay_dialog_message = 0x7f1301de;
    public static int overlay_dialog_ok = 0x7f1301df;
    public static int overlay_dialog_title = 0x7f1301e0;
    public static int overlay_youtube_channel_placeholder = 0x7f1301e1;
    public static int overlay_youtube_title_placeholder = 0x7f1301e2;
    public static int payos_payment_cancelled = 0x7f1301e8;
    public static int payos_payment_success = 0x7f1301e9;
    public static int payos_payment_success_speech = 0x7f1301ea;
    public static int payos_payment_unknown = 0x7f1301eb;
    public static int phone_error_contact_not_found = 0x7f1301ec;
    public static int phone_error_no_call_permission = 0x7f1301ed;
    public static int phone_error_no_contacts_permission = 0x7f1301ee;
    public static int phone_error_no_telephony = 0x7f1301ef;
    public static int phone_error_unrecognized_command = 0x7f1301f0;
    public static int phone_error_unrecognized_number = 0x7f1301f1;
    public static int play_pause_song = 0x7f1301f2;
    public static int playlist_order_label = 0x7f1301f3;
    /**
     * If a choice among these labels is saved, store a key of its own rather than the ID. A stored
     * resource ID could resolve to a different string, or to none, after the resources are
     * renumbered in a later build.
     */
    public static int playlist_order_random = 0x7f1301f4;
    public static int playlist_order_sequential = 0x7f1301f5;
    public static int policy = 0x7f1301f6;
    public static int previous = 0x7f1301f7;
    public static int previous_song = 0x7f1301f8;
    public static int privacy_consent_agree = 0x7f1301f9;
    public static int privacy_consent_decline = 0x7f1301fa;
    public static int privacy_consent_message = 0x7f1301fb;
    public static int privacy_consent_title = 0x7f1301fc;
    public static int privacy_consent_view = 0x7f1301fd;
    public static int privacy_policy = 0x7f1301fe;
    /**
     * getString returns plain text and drops any styling spans the resource carries, while
     * getText(id) returns a CharSequence that keeps them.
     */
    public static int privacy_policy_html = 0x7f1301ff;
    public static int project_id = 0x7f130200;
    public static int pronoun = 0x7f130201;
    public static int pronoun_hint = 0x7f130202;
    public static int pronoun_text = 0x7f130203;
    public static int quick_guide_detail = 0x7f130204;
    public static int quick_guide_exit = 0x7f130205;
    public static int referral_apply = 0x7f130208;
    public static int referral_apply_success = 0x7f130209;
    public static int referral_applying = 0x7f13020a;
    public static int referral_code_empty = 0x7f13020b;
    public static int referral_code_load_failed = 0x7f13020c;
    public static int referral_code_loading = 0x7f13020d;
    public static int referral_dialog_hint = 0x7f13020e;
    public static int referral_dialog_title = 0x7f13020f;
    public static int referral_enter_hint = 0x7f130210;
    public static int referral_enter_label = 0x7f130211;
    public static int referral_login_required = 0x7f130212;
    public static int referral_my_code_label = 0x7f130213;
    public static int referral_qr_description = 0x7f130214;
    public static int referral_settings_button = 0x7f130215;
    public static int referral_share = 0x7f130216;
    public static int referral_share_text = 0x7f130217;
    public static int repeat_play = 0x7f130218;
    public static int report_email_body = 0x7f130219;
    public static int report_email_chooser = 0x7f13021a;
    public static int report_email_subject = 0x7f13021b;
    public static int report_email_subject_legacy = 0x7f13021c;
    public static int report_no_files = 0x7f13021d;
    public static int report_select_file_title = 0x7f13021e;
    public static int report_send = 0x7f13021f;
    public static int save = 0x7f130220;
    public static int save_qr = 0x7f130221;
    public static int saved = 0x7f130222;
    public static int scan_music_file = 0x7f130223;
    public static int second_fragment_label = 0x7f130228;
    public static int select_croped_image = 0x7f130229;
    public static int send_crash_log = 0x7f13022b;
    public static int send_report = 0x7f13022c;
    public static int settings = 0x7f13022d;
    public static int settings_account_name_placeholder = 0x7f13022e;
    /**
     * Strings resolve against the configuration of the Context used. Text fetched before a
     * language change stays in the old language until it is fetched again, so views holding cached
     * text must reload after a switch.
     */
    public static int settings_language_en = 0x7f13022f;
    public static int settings_language_label = 0x7f130230;
    public static int settings_language_vi = 0x7f130231;
    public static int settings_section_account = 0x7f130232;
    public static int settings_section_account_apps = 0x7f130233;
    public static int settings_section_general = 0x7f130234;
    public static int settings_section_map = 0x7f130235;
    public static int settings_section_music = 0x7f130236;
    public static int share_qr = 0x7f130237;
    public static int shuffle_play = 0x7f130238;
    public static int singer = 0x7f13023b;
    public static int song_list = 0x7f13023d;
    /**
     * Ten consecutive IDs follow, from 0x7f13023e to 0x7f130247, one per name. Code choosing among
     * them should name each field explicitly rather than add an offset to the first, because the
     * numbering can shift between builds.
     */
    public static int speech_error_audio = 0x7f13023e;
    public static int speech_error_client = 0x7f13023f;
    public static int speech_error_insufficient_permissions = 0x7f130240;
    public static int speech_error_network = 0x7f130241;
    public static int speech_error_network_timeout = 0x7f130242;
    public static int speech_error_no_match = 0x7f130243;
    public static int speech_error_recognizer_busy = 0x7f130244;
    public static int speech_error_server = 0x7f130245;
    public static int speech_error_speech_timeout = 0x7f130246;
    public static int speech_error_unknown = 0x7f130247;
    public static int speech_prompt = 0x7f130248;
    public static int speech_recognition_unavailable = 0x7f130249;
    public static int speech_recognition_unavailable_speech = 0x7f13024a;
    public static int spotify_play_failed = 0x7f13024b;
    public static int spotify_wait_choice = 0x7f13024c;
    public static int stop_song = 0x7f130251;
    public static int switch_auto_open_map_on_start = 0x7f130252;
    public static int switch_overlay_icon = 0x7f130253;
    public static int switch_video_warning = 0x7f130255;
    public static int switch_welcome_message = 0x7f130256;
    public static int switch_welcome_wait_audio = 0x7f130257;
    public static int switch_write_log = 0x7f130258;
    public static int test_voice_command = 0x7f13025b;
    public static int test_voice_command_ai_continue = 0x7f13025c;
    public static int test_voice_command_call_confirm = 0x7f13025d;
    public static int test_voice_command_empty = 0x7f13025e;
    public static int test_voice_command_hint = 0x7f13025f;
    public static int test_voice_command_run = 0x7f130260;
    public static int test_voice_command_sent = 0x7f130261;
    public static int test_voice_command_title = 0x7f130262;
    public static int test_volume_solution_1 = 0x7f130263;
    public static int test_volume_solution_2 = 0x7f130264;
    public static int test_volume_solution_3 = 0x7f130265;
    public static int time_sample = 0x7f130266;
    public static int time_zero = 0x7f130267;
    /**
     * Toast.makeText has an overload that takes one of these IDs and resolves it itself, so the
     * caller does not need to call getString first.
     */
    public static int toast_crop_cancelled = 0x7f130268;
    public static int toast_default_assistant_already = 0x7f130269;
    public static int toast_default_assistant_granted = 0x7f13026a;
    public static int toast_default_assistant_not_set = 0x7f13026b;
    public static int toast_firebase_login_failed = 0x7f13026c;
    public static int toast_google_token_failed = 0x7f13026d;
    public static int toast_missing_login_token = 0x7f13026e;
    public static int toast_name_exists_or_empty = 0x7f13026f;
    public static int toast_no_image = 0x7f130270;
    public static int toast_scan_found = 0x7f130271;
    public static int unknown = 0x7f130274;
    public static int unnamed_address = 0x7f130275;
    public static int user_guide_full_detail = 0x7f130276;
    public static int user_guide_html = 0x7f130277;
    public static int user_guide_subtitle = 0x7f130278;
    public static int user_guide_title = 0x7f130279;
    public static int voice_not_found = 0x7f13027a;
    public static int voice_now_playing = 0x7f13027b;
    public static int voice_now_playing_default = 0x7f13027c;
    public static int voice_now_playing_music = 0x7f13027d;
    public static int voice_now_playing_prefix = 0x7f13027e;
    public static int voice_open_map_prefix = 0x7f13027f;
    public static int voice_subject_album = 0x7f130280;
    public static int voice_subject_music = 0x7f130281;
    public static int voice_subject_music_default = 0x7f130282;
    public static int voice_subject_song = 0x7f130283;
    public static int voice_subject_song_full = 0x7f130284;
    public static int volume_test_solution_1 = 0x7f130285;
    public static int volume_test_solution_2 = 0x7f130286;
    public static int volume_test_solution_3 = 0x7f130287;
    /**
     * TextView.setText(int) and setHint(int) treat their argument as a resource ID. Passing an
     * ordinary number to them, instead of a string, throws Resources.NotFoundException.
     */
    public static int welcome_message_hint = 0x7f130288;
    public static int welcome_message_text = 0x7f130289;
}
