package vn.ixlavel.myassistant

/**
 * Values read on many paths, filled from the stored preferences at start and by the settings that
 * change them.
 */
object GlobalData {
    /** Path of the profile picture shown on the mic bubble; "" when none is chosen. */
    @Volatile
    var profileImagePath: String = ""

    /** Package of the default map app; "" when none is chosen. */
    @Volatile
    var mapDefault: String = ""
}
