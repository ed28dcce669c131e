/*
 * Room access to the timestamps table, where each row is one time mark tied to a session by
 * sessionId. Reads return a session's marks oldest first, either as LiveData that refreshes or as
 * a one-time list. Deletes work by row, by id or for a whole session.
 */
package com.quamerex.metkaapp2.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.quamerex.metkaapp2.data.entity.Timestamp

@Dao
interface TimestampDao {
    @Insert
    suspend fun insertTimestamp(timestamp: Timestamp): Long

    @Delete
    suspend fun deleteTimestamp(timestamp: Timestamp)

    @Query("SELECT * FROM timestamps WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    fun getTimestampsForSession(sessionId: Long): LiveData<List<Timestamp>>

    @Query("SELECT * FROM timestamps WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    suspend fun getTimestampsDirectly(sessionId: Long): List<Timestamp>

    /**
     * Yields 0 for a session that has no marks.
     */
    @Query("SELECT COUNT(*) FROM timestamps WHERE sessionId = :sessionId")
    suspend fun getTimestampCount(sessionId: Long): Int

    @Query("DELETE FROM timestamps WHERE id = :timestampId")
    suspend fun deleteTimestampById(timestampId: Long)

    @Query("DELETE FROM timestamps WHERE sessionId = :sessionId")
    suspend fun deleteTimestampsForSession(sessionId: Long)
}
