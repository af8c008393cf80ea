package app.callbacks2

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
 * One object implements many callback interfaces, and each method branches on kind. A kind a
 * method doesn't list falls into that method's else branch, so a mismatched kind picks a default
 * instead of failing.
 */
class MultiTypeCallback(val kind: Int) :
    ComponentFactory<Any?>,
    DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier,
    Continuation<@JvmWildcard Any?, @JvmWildcard Any?>,
    ExtractorsFactory,
    Id3Decoder.FramePredicate,
    Function<@JvmWildcard Any?, @JvmWildcard Any?>,
    OnFailureListener,
    ActivityResultCallback<@JvmWildcard ActivityResult>,
    OnApplyWindowInsetsListener {
    override fun create(container: ComponentContainer): Any? {
        return when (kind) {
            // Kinds 0 to 2 return fixed executors, and every other kind delegates to the
            // installations registrar.
            0 -> ExecutorsRegistrar.c.get()
            1 -> ExecutorsRegistrar.b.get()
            2 -> UiExecutor.INSTANCE
            else -> FirebaseInstallationsRegistrar.a(container)
        }
    }

    /**
     * For kind 3, null is returned only when isAvailable does not return TRUE. If a class is
     * absent, Class.forName throws rather than returning null, and both branches need that
     * reflective lookup to succeed.
     */
    override fun getConstructor(): Constructor<out @JvmWildcard Extractor>? {
        return when (kind) {
            3 -> if (java.lang.Boolean.TRUE == Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null)) Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(
                Extractor::class.java)
                .getConstructor(Integer.TYPE) else null
            else -> Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(
                Extractor::class.java).getConstructor()
        }
    }

    override fun createExtractors(): Array<Extractor> {
        return when (kind) {
            6 -> arrayOf(AmrExtractor())
            7 -> arrayOf(FlacExtractor())
            10 -> arrayOf(FlvExtractor())
            // Each call builds a new single-extractor array, so no instance is shared between
            // calls.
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
        return when (kind) {
            11 -> {
                false
            }
            else -> {
                (id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || majorVersion == 2)) || (id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2))
            }
        }
    }

    override fun apply(obj: Any?): Any? {
        return when (kind) {
            // This only casts, so an object that is not a Track throws ClassCastException.
            13 -> obj as Track
            16 -> {
                val timeUs = (obj as CuesWithTiming).b
                // An unset time becomes 0, so a cue without timing is treated as starting at zero.
                if (timeUs == C.TIME_UNSET) 0L else timeUs
            }
            25 -> {
                val label = obj as Label
                label.a + ": " + label.b
            }
            26 -> {
                val key = obj as StreamKey
                val bundle = Bundle()
                // Zero fields are left out of the bundle. Kind 28 reads each key with a default of
                // 0, so a round trip restores the same values; both branches must keep the same
                // keys.
                if (key.a != 0) {
                    bundle.putInt(StreamKey.d, key.a)
                }
                if (key.b != 0) {
                    bundle.putInt(StreamKey.e, key.b)
                }
                if (key.c != 0) {
                    bundle.putInt(StreamKey.f, key.c)
                }
                bundle
            }
            27 -> {
                val configuration = obj as MediaItem.SubtitleConfiguration
                val bundle = Bundle()
                bundle.putParcelable(MediaItem.SubtitleConfiguration.h, configuration.a)
                if (configuration.b != null) {
                    bundle.putString(MediaItem.SubtitleConfiguration.i, configuration.b)
                }
                if (configuration.c != null) {
                    bundle.putString(MediaItem.SubtitleConfiguration.j, configuration.c)
                }
                if (configuration.d != 0) {
                    bundle.putInt(MediaItem.SubtitleConfiguration.k, configuration.d)
                }
                if (configuration.e != 0) {
                    bundle.putInt(MediaItem.SubtitleConfiguration.l, configuration.e)
                }
                if (configuration.f != null) {
                    bundle.putString(MediaItem.SubtitleConfiguration.m, configuration.f)
                }
                if (configuration.g != null) {
                    bundle.putString(MediaItem.SubtitleConfiguration.n, configuration.g)
                }
                bundle
            }
            28 -> {
                val bundle = obj as Bundle
                StreamKey(
                    bundle.getInt(StreamKey.d, 0),
                    bundle.getInt(StreamKey.e, 0),
                    bundle.getInt(StreamKey.f, 0),
                )
            }
            else -> {
                val bundle = obj as Bundle
                // This throws if the bundle lacks the uri entry. Kind 27 always writes that entry,
                // while the other fields there are optional.
                val uri = bundle.getParcelable<Uri>(MediaItem.SubtitleConfiguration.h)!!
                val mimeType = bundle.getString(MediaItem.SubtitleConfiguration.i)
                val language = bundle.getString(MediaItem.SubtitleConfiguration.j)
                val selectionFlags = bundle.getInt(MediaItem.SubtitleConfiguration.k, 0)
                val roleFlags = bundle.getInt(MediaItem.SubtitleConfiguration.l, 0)
                val label = bundle.getString(MediaItem.SubtitleConfiguration.m)
                val id = bundle.getString(MediaItem.SubtitleConfiguration.n)
                val builder = MediaItem.SubtitleConfiguration.Builder()
                builder.a = uri
                builder.b = MimeTypes.m(mimeType)
                builder.c = language
                builder.d = selectionFlags
                builder.e = roleFlags
                builder.f = label
                builder.g = id
                MediaItem.SubtitleConfiguration(builder)
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        return if (task.isSuccessful) {
            ((task.result as GetTokenResult).a)
        } else {
            val exception = task.exception
            // A missing signed-in user yields a null token instead of a failure. Any other
            // exception is rethrown, which fails the continuation's task.
            if (exception !is FirebaseNoSignedInUserException)
                throw exception!!
            null
        }
    }

    override fun onFailure(e: Exception) {
        when (kind) {
            17 -> Log.w("Firebase", "Error saving", e)
            18 -> Log.w("Firebase", "Error reading user before save", e)
            else -> {
                // Every kind other than 17 and 18 takes this path, which logs and then publishes a
                // null quota.
                Log.w("ChatQuotaHelper", "load chat quota failed", e)
                ChatQuotaHelper.publishQuota(null)
            }
        }
    }

    override fun onActivityResult(result: ActivityResult) {
        val resultCode = result.a

        when (kind) {
            20 -> {
                val data: Intent? = result.b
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
                        // The value is -1 when the intent, its extras or the key is missing.
                        val errorCode = data?.extras?.getInt("errorCode", -1) ?: -1
                        Log.d("ZingMp3Search", "Mã lỗi: $errorCode")
                    }

                    else -> {
                        Log.d("ZingMp3Search", "Kết quả không xác định: $resultCode")
                    }
                }
            }
            else -> {
                // Results other than RESULT_OK are ignored here.
                if (resultCode == Activity.RESULT_OK) {
                    val data: Intent? = result.b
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

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return when (kind) {
            22 -> {
                // Type mask 8: IME; 519: system bars
                val imeInsets = insets.getInsets(8)
                val systemBarInsets = insets.getInsets(519)

                // The sides and top follow the system bars, while the bottom follows only the IME.
                // Any padding the view had is replaced.
                v.setPadding(
                    systemBarInsets.left,
                    systemBarInsets.top,
                    systemBarInsets.right,
                    imeInsets.bottom)

                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            23 -> {
                val imeInsets = insets.getInsets(8)
                // The left, top and right padding are reset to zero.
                v.setPadding(0, 0, 0, imeInsets.bottom)
                insets
            }
            else -> {
                // Thiết lập Padding: Left, Top, Right, Bottom
                v.setPadding(
                    v.paddingLeft,
                    v.paddingTop,
                    v.paddingRight,
                    insets.e().bottom + 32, // Cộng thêm 32px padding thủ công
                )

                insets
            }
        }
    }
}
