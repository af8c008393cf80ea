/*
 * Maps each array resource name to the integer ID that the Android Resources API takes to load
 * that array. A caller passes an ID to the getter that matches how the array is declared, such as
 * getStringArray, and gets the array for the current configuration. The fields are plain non-final
 * statics, so they are not compile-time constants and cannot serve as switch case labels.
 */
package vn.ixlavel.myassistant;

/**
 * Declared abstract, so it cannot be instantiated directly; it serves only as a holder for static
 * IDs.
 */
public abstract class R$array {
    public static int voice_call_bare_prefixes = 0x7f030001;
    public static int voice_call_contact_prefixes = 0x7f030002;
    public static int voice_call_number_prefixes = 0x7f030003;
    public static int voice_help_commands = 0x7f030004;
    public static int voice_map_nav_prefixes = 0x7f030005;
    public static int voice_music_next_commands = 0x7f030006;
    public static int voice_music_previous_commands = 0x7f030007;
    public static int voice_music_resume_commands = 0x7f030008;
    public static int voice_music_stop_keywords = 0x7f030009;
    public static int voice_open_app_commands = 0x7f03000a;
    public static int voice_open_google_maps_commands = 0x7f03000b;
    public static int voice_open_map_exact_commands = 0x7f03000c;
    public static int voice_open_vietmap_commands = 0x7f03000d;
    public static int voice_stt_fillers = 0x7f03000e;
}
