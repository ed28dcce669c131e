package com.quamerex.metkaapp2.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quamerex.metkaapp2.data.dao.SessionDao
import com.quamerex.metkaapp2.data.dao.TimestampDao
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.entity.Timestamp

/**
 * No migrations are registered, so changing the schema needs a version bump and a migration path.
 */
@Database(
    entities = [Session::class, Timestamp::class],
    version = 1,
    exportSchema = false
)
abstract class MetkaDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun timestampDao(): TimestampDao

    companion object {
        /**
         * Makes a write from one thread visible to the unsynchronized read in getDatabase on other
         * threads.
         */
        @Volatile
        private var INSTANCE: MetkaDatabase? = null

        fun getDatabase(context: Context): MetkaDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps this process-wide instance from holding on to an
                // Activity. A thread that waited for the lock takes the instance built meanwhile.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MetkaDatabase::class.java,
                    "metka_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
