/*
 * Defines the Room database over four entity tables and hands out one shared instance per process.
 * getInstance builds it lazily and registers three migrations, so a database found at version 1, 2
 * or 3 is upgraded step by step to version 4.
 */
package net.quatavik.android.sendsmsapi

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration registered in getInstance, otherwise Room fails to
 * open an older installed database.
 */
@Database(
    entities = [
        SmsOut::class,
        SmsIn::class,
        LogEntry::class,
        SelfTestSms::class
    ],
    version = 4,
    exportSchema = true
)
abstract class SmsDatabase : RoomDatabase() {
    abstract fun SmsOutDao(): SmsOutDao
    abstract fun SmsInDao(): SmsInDao
    abstract fun LogEntryDao(): LogEntryDao
    abstract fun SelfTestSmsDao(): SelfTestSmsDao

    companion object {
        /** Migration from v1 (no retry_count column) to v2 (adds retry_count). */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The DEFAULT is required so SQLite can fill the NOT NULL column in existing
                // SmsOut rows.
                db.execSQL("ALTER TABLE SmsOut ADD COLUMN retry_count INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Migration from v2 to v3: adds LogEntry table. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types and nullability must match the LogEntry entity or Room's
                // schema check fails after migrating.
                db.execSQL("""
					CREATE TABLE IF NOT EXISTS LogEntry (
						id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
						dte_cre INTEGER NOT NULL,
						level TEXT NOT NULL,
						tag TEXT NOT NULL,
						msg TEXT NOT NULL,
						throwable TEXT
					)
				""")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_LogEntry_dte_cre ON LogEntry (dte_cre)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_LogEntry_level ON LogEntry (level)")
            }
        }

        /** Migration from v3 to v4: adds SelfTestSms table. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
					CREATE TABLE IF NOT EXISTS SelfTestSms (
						id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
						description TEXT NOT NULL DEFAULT '',
						number TEXT NOT NULL,
						cron TEXT NOT NULL,
						enabled INTEGER NOT NULL,
						ping_host TEXT
					)
				""")
            }
        }

		@Volatile private var instance: SmsDatabase? = null
        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two databases.
         */
        fun getInstance(context: Context): SmsDatabase = instance ?: synchronized(this) { instance ?: Room.databaseBuilder(
            context.applicationContext,
            SmsDatabase::class.java,
            "sms_database_name"
        )
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
            .build()
            .also { instance = it } }
    }
}
