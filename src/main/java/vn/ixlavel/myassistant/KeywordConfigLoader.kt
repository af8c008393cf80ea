package vn.ixlavel.myassistant

import android.content.Context
import androidx.annotation.RawRes
import com.google.gson.Gson

/**
 * Reads the keyword JSON from a raw resource into a [KeywordConfig].
 */
fun loadKeywordConfig(context: Context, @RawRes resId: Int): KeywordConfig {
    val json = context.resources.openRawResource(resId).bufferedReader(Charsets.UTF_8).use { it.readText() }
    return Gson().fromJson(json, KeywordConfig::class.java)
}
