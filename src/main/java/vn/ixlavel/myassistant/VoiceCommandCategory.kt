package vn.ixlavel.myassistant

/** What a spoken sentence asks for, in the order CommandProcessor.classifyCommand checks. */
enum class VoiceCommandCategory {
    CALL,
    MUSIC_DIRECT,
    MAP,
    OTHER,
    MUSIC_SEARCH,
}
