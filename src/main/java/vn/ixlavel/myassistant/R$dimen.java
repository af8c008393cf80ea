package vn.ixlavel.myassistant;

/**
 * Dimension IDs, type 0x07; lookups convert the stored size to pixels for screen density.
 */
public abstract class R$dimen {
    public static int fab_margin = 0x7f0700b5;
    public static int guide_bottom_bar_extra = 0x7f0700b9;
}
