package vn.ixlavel.myassistant;

public abstract class R$color {
    /**
     * These values are handles, not colors: passing one straight to a method that takes a color
     * int, such as setBackgroundColor, paints with the ID's bits instead of the resource's color.
     */
    public static int button_active_color = 0x7f06002b;
    public static int button_color = 0x7f06002c;
    public static int button_end_color = 0x7f06002d;
    public static int button_start_color = 0x7f060030;
    public static int button_text_color = 0x7f060031;
    public static int command_feedback_bg_end = 0x7f060038;
    public static int command_feedback_bg_start = 0x7f060039;
    public static int command_feedback_border = 0x7f06003a;
    public static int command_feedback_text = 0x7f06003b;
    public static int command_feedback_text_subtle = 0x7f06003c;
    public static int delete_zone_bg_active = 0x7f060048;
    public static int delete_zone_bg_idle = 0x7f060049;
    public static int guide_accent = 0x7f06007f;
    public static int guide_card_bg = 0x7f060080;
    public static int ic_launcher_background = 0x7f060083;
    public static int main_background = 0x7f060237;
    public static int music_background_color = 0x7f060313;
    public static int songList_group_text_color = 0x7f060325;
    public static int songList_item_text_color = 0x7f060326;
    public static int songList_odd_item_background_color = 0x7f060327;
    public static int white = 0x7f060332;
}
