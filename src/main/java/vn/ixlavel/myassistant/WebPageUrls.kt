package vn.ixlavel.myassistant

import android.content.Context

/** Addresses of the app's web pages (privacy, terms, guide), each in Vietnamese and English. */
object WebPageUrls {
    // The site the app's own files are served from; one system property, so a test can point it
    // at a local server.
    val baseUrl: String
        get() = System.getProperty("myassistant.web.base_url", "https://updates.example/")

    /** The page for the app's language: [enPage] when English is chosen, else [viPage]. */
    @JvmStatic
    fun resolve(context: Context, viPage: String, enPage: String): String =
        baseUrl.trimEnd('/') + "/" + if (AppLocaleManager.isEnglishSelected(context)) enPage else viPage
}
