package vn.ixlavel.myassistant.data.repository

// Records the current time as the song's last play.
suspend fun MusicRepository.recordPlayAsync(mediaItemId: String) {
    // Wall-clock epoch milliseconds, so changing the device clock can reorder recorded plays.
    songDao.recordPlay(mediaItemId, System.currentTimeMillis())
}
