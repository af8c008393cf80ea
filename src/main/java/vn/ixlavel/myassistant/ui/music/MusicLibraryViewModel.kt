/*
 * Loads the song list through a MusicCollector on the view-model scope and exposes the tracks, a
 * loading flag and the last error as read-only StateFlows. Each loadLibrary call clears the error
 * and raises loading, stores the list and hands it to the callback on success, and always lowers
 * loading at the end.
 */
package vn.ixlavel.myassistant.ui.music

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.CallbackDispatcher
import vn.ixlavel.myassistant.MusicCollector
import vn.ixlavel.myassistant.data.repository.MusicRepository

class MusicLibraryViewModel(application: Application) : AndroidViewModel(application) {

    init {
        // The repository instance is obtained once at construction and the returned value is
        // discarded.
        MusicRepository.getInstance(application)
    }

    private val collector = MusicCollector(application)

    private val mutableTracks = MutableStateFlow<List<vn.ixlavel.myassistant.Song>>(emptyList())
    val tracks: StateFlow<List<vn.ixlavel.myassistant.Song>> = mutableTracks.asStateFlow()

    private val mutableLoading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = mutableLoading.asStateFlow()

    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    fun loadLibrary(onLoaded: CallbackDispatcher) {
        viewModelScope.launch {
            mutableLoading.value = true
            mutableError.value = null
            try {
                val list = collector.loadSongList()
                mutableTracks.value = list
                // The callback runs only after tracks holds the new list, and an exception it
                // throws is also caught below and recorded as the error.
                onLoaded(list)
            } catch (e: Exception) {
                // The message can be null, so error may stay null even after a failure.
                mutableError.value = e.message
            } finally {
                mutableLoading.value = false
            }
        }
    }
}
