/*
 * Bundles several unrelated media, Firebase and UI callbacks into one class whose behaviour is
 * chosen by the integer `kind` passed at construction. Each interface method switches on `kind`
 * independently, and any value it does not list falls to that method's `else` branch. `kind` is
 * the only state and never changes, so one instance behaves the same on every call. `then` is the
 * one method that ignores `kind` entirely.
 */
package app.callbacks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.Label
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.StreamKey
import androidx.media3.common.util.Util
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.amr.AmrExtractor
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.flv.FlvExtractor
import androidx.media3.extractor.metadata.id3.Id3Decoder
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.common.base.Function
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.concurrent.UiExecutor
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.internal.api.FirebaseNoSignedInUserException
import java.lang.reflect.Constructor
import vn.ixlavel.myassistant.ChatQuotaHelper

/**
 * Because each method has its own `else` branch, a `kind` meant for one interface still does
 * something when used through another. For example, kind 6 used as an OnFailureListener logs the
 * error and passes null to ChatQuotaHelper.publishQuota.
 */
class MultiTypeCallback(val kind: Int) :
    Continuation<@JvmWildcard Any?, @JvmWildcard Any?>,
    ExtractorsFactory,
    Id3Decoder.FramePredicate,
    Function<@JvmWildcard Any?, @JvmWildcard Any?>,
    OnFailureListener,
    ActivityResultCallback<@JvmWildcard ActivityResult>,
    OnApplyWindowInsetsListener {

    /**
     * Each call builds a new one-element array, so the factory offers exactly one format-specific
     * extractor. Kinds 6, 7, 10 and 14 pick AMR, FLAC, FLV and MP4; every other kind gets Ogg.
     */
    override fun createExtractors(): Array<Extractor> {
        return when (kind) {
            6 -> arrayOf(AmrExtractor())
            7 -> arrayOf(FlacExtractor())
            10 -> arrayOf(FlvExtractor())
            // Subtitle parsing is set to unsupported, and the flags value 16 is passed to the MP4
            // extractor unchanged.
            14 -> arrayOf(Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 16))
            else -> arrayOf(OggExtractor())
        }
    }

    override fun evaluate(
        majorVersion: Int,
        id0: Int,
        id1: Int,
        id2: Int,
        id3: Int,
    ): Boolean {
        // Kind 11 rejects every frame. Other kinds accept a frame only when the first three ids
        // match one of two fixed triples and the fourth id matches its expected value. When
        // majorVersion is 2, the fourth id is not checked at all.
        return when (kind) {
            11 -> {
                false
            }
            else -> {
                (id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || majorVersion == 2)) || (id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2))
            }
        }
    }

    /**
     * Casts `obj` to the type its kind expects, so the wrong input type throws ClassCastException.
     * Kinds 26 and 27 write Bundles, and kind 28 and `else` read them back. Keys are built with
     * Util.intToStringMaxRadix from field indices, so each writer/reader pair shares the same
     * keys.
     */
    override fun apply(obj: Any?): Any? {
        return when (kind) {
            // Only a cast; the same object comes back.
            13 -> obj as Track
            16 -> {
                val timeUs = (obj as CuesWithTiming).startTimeUs
                // An unset start time becomes 0. For example, C.TIME_UNSET gives 0L, while
                // 5_000_000 is returned as is.
                if (timeUs == C.TIME_UNSET) 0L else timeUs
            }
            25 -> {
                val label = obj as Label
                // A null language is rendered as the text "null" by Kotlin's nullable string
                // concatenation.
                label.language + ": " + label.value
            }
            26 -> {
                val key = obj as StreamKey
                val bundle = Bundle()
                // Zero indices are left out, and kind 28 reads a missing key as 0, so nothing is
                // lost. For example, StreamKey(0, 2, 0) stores only key 1 and reads back as (0, 2,
                // 0).
                if (key.periodIndex != 0) {
                    bundle.putInt(Util.intToStringMaxRadix(0), key.periodIndex)
                }
                if (key.groupIndex != 0) {
                    bundle.putInt(Util.intToStringMaxRadix(1), key.groupIndex)
                }
                if (key.streamIndex != 0) {
                    bundle.putInt(Util.intToStringMaxRadix(2), key.streamIndex)
                }
                bundle
            }
            27 -> {
                val configuration = obj as MediaItem.SubtitleConfiguration
                val bundle = Bundle()
                // The URI is always written because the `else` reader requires it with `!!`. A
                // Bundle without it throws NullPointerException there.
                bundle.putParcelable(Util.intToStringMaxRadix(0), configuration.uri)
                // Null strings and zero flags are skipped. The reader turns missing strings into
                // null and missing ints into 0, so leaving them out round-trips.
                if (configuration.mimeType != null) {
                    bundle.putString(Util.intToStringMaxRadix(1), configuration.mimeType)
                }
                if (configuration.language != null) {
                    bundle.putString(Util.intToStringMaxRadix(2), configuration.language)
                }
                if (configuration.selectionFlags != 0) {
                    bundle.putInt(Util.intToStringMaxRadix(3), configuration.selectionFlags)
                }
                if (configuration.roleFlags != 0) {
                    bundle.putInt(Util.intToStringMaxRadix(4), configuration.roleFlags)
                }
                if (configuration.label != null) {
                    bundle.putString(Util.intToStringMaxRadix(5), configuration.label)
                }
                if (configuration.id != null) {
                    bundle.putString(Util.intToStringMaxRadix(6), configuration.id)
                }
                bundle
            }
            28 -> {
                val bundle = obj as Bundle
                // Arguments are read in the same key order 0, 1, 2 that kind 26 writes.
                StreamKey(
                    bundle.getInt(Util.intToStringMaxRadix(0), 0),
                    bundle.getInt(Util.intToStringMaxRadix(1), 0),
                    bundle.getInt(Util.intToStringMaxRadix(2), 0),
                )
            }
            else -> {
                // Expects a Bundle in the layout that kind 27 writes.
                val bundle = obj as Bundle
                val uri = bundle.getParcelable<Uri>(Util.intToStringMaxRadix(0))!!
                val mimeType = bundle.getString(Util.intToStringMaxRadix(1))
                val language = bundle.getString(Util.intToStringMaxRadix(2))
                val selectionFlags = bundle.getInt(Util.intToStringMaxRadix(3), 0)
                val roleFlags = bundle.getInt(Util.intToStringMaxRadix(4), 0)
                val label = bundle.getString(Util.intToStringMaxRadix(5))
                val id = bundle.getString(Util.intToStringMaxRadix(6))
                val builder = MediaItem.SubtitleConfiguration.Builder(uri)
                builder.setUri(uri)
                // The MIME type is normalized before it is set, so the rebuilt configuration may
                // not hold the exact stored string.
                builder.setMimeType(MimeTypes.normalizeMimeType(mimeType))
                builder.setLanguage(language)
                builder.setSelectionFlags(selectionFlags)
                builder.setRoleFlags(roleFlags)
                builder.setLabel(label)
                builder.setId(id)
                builder.build()
            }
        }
    }

    /**
     * On success, the task result must be a GetTokenResult, and its token is returned. On failure,
     * a FirebaseNoSignedInUserException yields null. Any other exception is rethrown, which fails
     * the continuation's resulting task.
     */
    override fun then(task: Task<Any?>): Any? {
        return if (task.isSuccessful) {
            ((task.result as GetTokenResult).token)
        } else {
            val exception = task.exception
            if (exception !is FirebaseNoSignedInUserException)
                throw exception!!
            null
        }
    }

    /**
     * Kinds 17 and 18 only log the error. Every other kind also publishes a null quota.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            17 -> Log.w("Firebase", "Error saving", e)
            18 -> Log.w("Firebase", "Error reading user before save", e)
            else -> {
                Log.w("ChatQuotaHelper", "load chat quota failed", e)
                ChatQuotaHelper.publishQuota(null)
            }
        }
    }

    /**
     * Only logs; nothing is returned or stored. Kind 20 tells apart OK, canceled and any other
     * result code. Other kinds act only on RESULT_OK.
     */
    override fun onActivityResult(result: ActivityResult) {
        val resultCode = result.resultCode

        when (kind) {
            20 -> {
                val data: Intent? = result.data
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Log.d("ZingMp3Search", "Tìm kiếm thành công")

                        if (data != null && data.extras != null) {
                            Log.d("ZingMp3Search", "Lấy data trả về ")
                            val extras = data.extras
                            if (extras != null) {
                                Log.d(
                                    "ZingMp3Search",
                                    "Lấy data trả về " + extras.isEmpty + " " + extras.size(),
                                )
                            } else {
                                Log.d("ZingMp3Search", "Lấy data trả về extras NULL")
                            }
                        } else {
                            Log.d("ZingMp3Search", "Không có dữ liệu trả về")
                        }
                    }

                    Activity.RESULT_CANCELED -> {
                        Log.d("ZingMp3Search", "Tìm kiếm bị hủy hoặc thất bại")
                        // Falls back to -1 when there is no intent, no extras, or no errorCode
                        // key.
                        val errorCode = data?.extras?.getInt("errorCode", -1) ?: -1
                        Log.d("ZingMp3Search", "Mã lỗi: $errorCode")
                    }

                    else -> {
                        Log.d("ZingMp3Search", "Kết quả không xác định: $resultCode")
                    }
                }
            }
            else -> {
                if (resultCode == Activity.RESULT_OK) {
                    val data: Intent? = result.data
                    Log.e("MainActivity", "-----------Data=$data")
                    if (data != null) {
                        if (data.extras == null) {
                            Log.d("IntentExtras", "No extras found in intent")
                        }
                    } else {
                        Log.d("IntentExtras", "Intent data is null")
                    }
                }
            }
        }
    }

    /**
     * Every branch returns `insets` unchanged after setting padding on `v`. Each branch sets
     * absolute values, so repeated inset passes never stack padding.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return when (kind) {
            22 -> {
                // Type mask 8: IME; 519: system bars
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                // Left, top and right padding come from the system bars and bottom padding from
                // the IME. With the keyboard hidden, the bottom padding is therefore 0 even when a
                // navigation bar is present. For example, system bar top 60 and IME bottom 800
                // give padding (barLeft, 60, barRight, 800).
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                v.setPadding(
                    systemBarInsets.left,
                    systemBarInsets.top,
                    systemBarInsets.right,
                    imeInsets.bottom)

                insets
            }
            23 -> {
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                // Only the bottom is padded, by the IME height; any padding set earlier on the
                // other sides is reset to 0.
                v.setPadding(0, 0, 0, imeInsets.bottom)
                insets
            }
            else -> {
                // Thiết lập Padding: Left, Top, Right, Bottom
                v.setPadding(
                    v.paddingLeft,
                    v.paddingTop,
                    v.paddingRight,
                    insets.systemWindowInsets.bottom + 32, // Cộng thêm 32px padding thủ công
                )

                insets
            }
        }
    }
}
