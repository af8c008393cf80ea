package vn.ixlavel.myassistant

/** Map app a navigation request asks for; WAZE also stands for "the saved default or any app". */
enum class NavigationProvider {
    GOOGLE_MAPS,
    WAZE
}
