package vn.ixlavel.myassistant

/** Receives the whole answer text streamed so far, after each chat chunk. */
fun interface StreamChunkListener {
    operator fun invoke(text: String)
}
