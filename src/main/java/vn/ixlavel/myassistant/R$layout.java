package vn.ixlavel.myassistant;

public abstract class R$layout {
    public static int activity_address_manager = 0x7f0d001c;
    public static int activity_google_map = 0x7f0d001d;
    public static int activity_image_crop = 0x7f0d001e;
    public static int activity_music = 0x7f0d001f;
    public static int activity_settings = 0x7f0d0020;
    public static int activity_share_receiver = 0x7f0d0021;
    public static int activity_start_up = 0x7f0d0022;
    public static int activity_user_guide = 0x7f0d0023;
    public static int address_list_item = 0x7f0d0024;
    public static int delete_icon_layout = 0x7f0d002a;
    public static int dialog_add_address = 0x7f0d003a;
    public static int dialog_app_update = 0x7f0d003b;
    public static int dialog_chat_topup = 0x7f0d003c;
    public static int dialog_donate = 0x7f0d003d;
    public static int dialog_logout_confirm = 0x7f0d003e;
    public static int dialog_loudness_scan_progress = 0x7f0d003f;
    public static int dialog_privacy = 0x7f0d0040;
    public static int dialog_privacy_consent = 0x7f0d0041;
    public static int dialog_referral = 0x7f0d0042;
    /**
     * For any layout inflated as an adapter row, use inflate(id, parent, false). This keeps the
     * parent's layout params while leaving attachment to the adapter; passing true adds the row to
     * the parent directly, and RecyclerView rejects a row that already has a parent.
     */
    public static int group_item = 0x7f0d004d;
    public static int item_header = 0x7f0d0050;
    public static int item_music_source = 0x7f0d0051;
    public static int item_single_song = 0x7f0d0052;
    public static int item_song = 0x7f0d0053;
    public static int item_video = 0x7f0d0054;
    public static int layout_overlay_dialog = 0x7f0d0055;
    public static int layout_quick_guide = 0x7f0d0056;
    public static int overlay_command_feedback = 0x7f0d00a1;
    public static int overlay_layout_listening = 0x7f0d00a2;
    public static int overlay_layout_mic = 0x7f0d00a3;
    public static int overlay_layout_player = 0x7f0d00a4;
    public static int overlay_youtube = 0x7f0d00a5;
    public static int spinner_item = 0x7f0d00a9;
}
