package vn.ixlavel.myassistant;

/**
 * Declared abstract, so it cannot be instantiated directly; it is only a holder for static IDs.
 */
public abstract class R$drawable {
    public static int account_selector = 0x7f080077;
    public static int avatar_background = 0x7f080078;
    public static int background_gradient = 0x7f08007b;
    public static int bg_bubble_dark = 0x7f08007c;
    public static int bg_rounded_webview = 0x7f08007d;
    public static int border_white_transparent = 0x7f08007e;
    public static int btn_overlay_icon_ripple = 0x7f080083;
    /**
     * Before tinting or altering a drawable loaded from one of these IDs, call mutate() on it.
     * Drawables from the same resource share constant state, so an unmutated change shows on every
     * view using that resource.
     */
    public static int button_background = 0x7f080088;
    public static int button_background_warning = 0x7f080089;
    public static int cardview_border = 0x7f08008a;
    public static int command_feedback_background = 0x7f08008b;
    public static int delete_zone_background = 0x7f08009f;
    public static int dialog_background = 0x7f0800a5;
    public static int dialog_background_window = 0x7f0800a6;
    public static int expand_circle_down_24px = 0x7f0800f8;
    public static int expand_circle_up_24px = 0x7f0800f9;
    public static int group_item_selector = 0x7f0800fc;
    public static int ic_arrow_back = 0x7f0800fd;
    public static int ic_arrow_down = 0x7f0800ff;
    public static int ic_close_24px = 0x7f080108;
    public static int ic_delete_x = 0x7f080109;
    public static int ic_flag_en = 0x7f08010a;
    public static int ic_flag_vi = 0x7f08010b;
    public static int ic_help_24px = 0x7f08010c;
    public static int ic_music = 0x7f080115;
    public static int ic_play = 0x7f080119;
    public static int ic_profile = 0x7f08011a;
    public static int ic_repeat = 0x7f08011b;
    public static int ic_shuffle = 0x7f08011d;
    public static int ic_speak = 0x7f08011e;
    public static int item_selected_background = 0x7f080120;
    public static int language_flag_selector = 0x7f080121;
    public static int listview_item = 0x7f080122;
    public static int music_button_background_selector = 0x7f0801a9;
    public static int music_button_ripple = 0x7f0801aa;
    public static int oval_border = 0x7f0801b9;
    public static int overlay_bg_rounded = 0x7f0801ba;
    public static int overlay_btn_topup = 0x7f0801bb;
    public static int overlay_circle = 0x7f0801bc;
    public static int overlay_circle_inner = 0x7f0801bd;
    public static int overlay_ripple = 0x7f0801be;
    public static int qr_donate = 0x7f0801bf;
    public static int spinner_background = 0x7f0801c0;
    public static int thuky_thanhthao = 0x7f0801c2;
}
