package vn.ixlavel.myassistant.data.local.dao

/**
 * Declares no members; SongDao_Impl holds the adapter and queries.
 */
interface SongDao
