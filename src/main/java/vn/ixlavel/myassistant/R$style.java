package vn.ixlavel.myassistant;

/**
 * Theme IDs, type 0x14; setTheme has effect only if called before views are inflated.
 */
public abstract class R$style {
    public static int Base_Theme_MyAssistant = 0x7f140078;
    public static int CustomEditText = 0x7f140123;
    public static int MyAlertDialogTheme = 0x7f14015d;
    public static int Theme_MyAssistant = 0x7f1402a2;
    public static int Theme_MyAssistant_UserGuide = 0x7f1402a3;
    public static int TransparentTheme = 0x7f140317;
}
