/*
 * Mirrors every log call to logcat and, once init has supplied a DAO, queues a LogEntry for one
 * coroutine that inserts entries one at a time on the IO dispatcher. Entries below
 * minPersistLevel, or logged before init or after shutdown, reach logcat only. A later init after
 * shutdown starts a new consumer on the same channel.
 */
package net.quatavik.android.sendsmsapi

import android.util.Log
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Two-layer logging: writes to logcat immediately (same as android.util.Log),
 * then enqueues async writes through a dedicated channel + consumer so callers
 * never block and write ordering is guaranteed by the single-threaded consumer.
 */
object AppLog {

    /**
     * Severity ranks used by persist; an unknown level character ranks 0, like 'D'.
     */
    private val LEVEL_ORDER = mapOf('D' to 0, 'I' to 1, 'W' to 2, 'E' to 3)

    /** Minimum severity written to the DB. */
    @Volatile var minPersistLevel: Char = 'D'

    private val writeScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
            Log.e("AppLog", "DB write error", e)
        }
    )

    private val channel = Channel<LogEntry>(Channel.BUFFERED)
    /**
     * Read and written only inside initLock, so init and shutdown cannot start two consumers or
     * lose one.
     */
    private var consumerJob: Job? = null
    @Volatile internal var dao: LogEntryDao? = null
    private val initLock = Any()

    fun init(database: SmsDatabase) {
        synchronized(initLock) {
            dao = database.LogEntryDao()
            // A repeated init while the consumer runs only swaps the DAO and keeps the single
            // consumer.
            if (consumerJob?.isActive != true) {
                consumerJob = writeScope.launch {
                    for (entry in channel) {
                        try {
                            // The DAO is read per entry, so a DAO swapped in by a later init
                            // applies to entries already queued.
                            dao?.insert(entry)
                        } catch (e: Exception) {
                            Log.e("AppLog", "Failed to persist log entry", e)
                        }
                    }
                }
            }
        }
    }

    /** Cancels the background consumer and releases the DAO reference. */
    fun shutdown() {
        synchronized(initLock) {
            consumerJob?.cancel()
            consumerJob = null
            dao = null
        }
    }

    fun d(tag: String, msg: String, tr: Throwable? = null) {
        Log.d(tag, msg, tr)
        persist('D', tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        Log.i(tag, msg, tr)
        persist('I', tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
        persist('W', tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        persist('E', tag, msg, tr)
    }

    private fun persist(level: Char, tag: String, message: String, tr: Throwable?) {
        val entryLevel = LEVEL_ORDER[level] ?: 0
        val minLevel = LEVEL_ORDER[minPersistLevel] ?: 0
        // Example: with minPersistLevel 'W' (rank 2), an 'I' entry (rank 1) is skipped.
        if (entryLevel < minLevel) return
        if (dao == null) return
        val entry = LogEntry(
            dteCre = Date(),
            level = level.toString(),
            tag = tag,
            msg = message,
            throwable = tr?.let { Log.getStackTraceString(it) }
        )
        // Non-suspending send; the entry is not enqueued if the buffer is full.
        channel.trySend(entry)
    }

    suspend fun deleteOldLogs(olderThan: Date) {
        // The local copy keeps a concurrent shutdown from nulling the reference between the check
        // and the call.
        val dao = this.dao ?: return
        dao.deleteOldRows(olderThan)
    }
}
