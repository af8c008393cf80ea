package vn.ixlavel.myassistant

import kotlinx.coroutines.flow.MutableStateFlow

object PlayerState {
    /**
     * Starts at -1, a value no list position can hold.
     */
    val currentIndex = MutableStateFlow(-1)

    /** The player's audio session for the visualizer; 0 until one is assigned. */
    val audioSessionId = MutableStateFlow(0)
}
