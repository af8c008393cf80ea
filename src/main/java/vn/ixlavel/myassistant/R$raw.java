package vn.ixlavel.myassistant;

/**
 * Raw resources keep their bytes as stored; read them as streams through openRawResource.
 */
public abstract class R$raw {
    public static int keep = 0x7f120002;
    public static int keyword = 0x7f120003;
    public static int playing = 0x7f120004;
}
