package net.quatavik.android.sendsmsapi

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.Date

@Dao
interface LogEntryDao {
    @Insert
    suspend fun insert(logEntry: LogEntry): Long

    // ── Log browser queries ──────────────────────────────────────────────────
    // Filter = set of level strings.
    // Search = optional text matched against tag and message.

    /**
     * Newest [limit] matching entries, ordered descending
     * (newest first).
     */
    @Query(
        """SELECT * FROM log WHERE level IN (:levels)
           AND (:search IS NULL OR tag LIKE '%' || :search || '%' OR msg LIKE '%' || :search || '%')
           ORDER BY id DESC LIMIT :limit"""
    )
    /**
     * An empty levels list matches nothing. Percent and underscore in search act as LIKE
     * wildcards, and LIKE ignores ASCII case.
     */
    suspend fun getRecentLogs(levels: List<String>, search: String? = null, limit: Int = 500): List<LogEntry>

    /**
     * Entries with ID < [beforeId], newest first, up to [limit].
     */
    @Query(
        """SELECT * FROM log WHERE id < :beforeId AND level IN (:levels)
           AND (:search IS NULL OR tag LIKE '%' || :search || '%' OR msg LIKE '%' || :search || '%')
           ORDER BY id DESC LIMIT :limit"""
    )
    /**
     * Pass the smallest id already shown to fetch the next older page without repeats.
     */
    suspend fun getLogsBefore(beforeId: Long, levels: List<String>, search: String? = null, limit: Int = 500): List<LogEntry>

    /**
     * Entries with ID > [afterId], oldest first, up to [limit].
     */
    @Query(
        """SELECT * FROM log WHERE id > :afterId AND level IN (:levels)
           AND (:search IS NULL OR tag LIKE '%' || :search || '%' OR msg LIKE '%' || :search || '%')
           ORDER BY id ASC LIMIT :limit"""
    )
    /**
     * Ascending order makes LIMIT keep the rows nearest afterId rather than the newest ones.
     */
    suspend fun getLogs(afterId: Long, levels: List<String>, search: String? = null, limit: Int = 500): List<LogEntry>

    /**
     * Count of matching entries, with the same filter conditions as the get*
     * queries.
     */
    @Query(
        """SELECT COUNT(*) FROM log WHERE level IN (:levels)
           AND (:search IS NULL OR tag LIKE '%' || :search || '%' OR msg LIKE '%' || :search || '%')"""
    )
    suspend fun countFiltered(levels: List<String>, search: String? = null): Long

    /**
     * Strict comparison keeps rows stamped exactly at dte.
     */
    @Query("DELETE FROM log WHERE dte_cre < :dte")
    suspend fun deleteOldRows(dte: Date)
}
