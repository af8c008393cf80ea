package vn.ixlavel.myassistant

/**
 * Server URLs of the voice actions. Each reads one system property, so a run or a test can point it
 * at another server; the default is the URL the app was written with.
 */
object VoiceServerUrls {
    fun chatRelay(): String =
        System.getProperty("myassistant.chat_relay_url", "https://edge-relay.example")

    fun youtubeSearch(): String =
        System.getProperty("myassistant.youtube_search_url", "https://www.googleapis.com/youtube/v3/search")

    fun geocode(): String =
        System.getProperty("myassistant.geocode_url", "https://maps.googleapis.com/maps/api/geocode/json")
}
