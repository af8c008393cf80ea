package vn.ixlavel.myassistant;

/**
 * Menu ID, type 0x0f; inflate it with MenuInflater, and its items report R$id values.
 */
public abstract class R$menu {
    public static int address_popup_menu = 0x7f0f0000;
}
