/*
 * Room access to the sessions table: it writes rows and reads them newest first by startTime. A
 * row with a null endTime counts as active, and endSession closes it. LiveData queries refresh
 * when the table changes, while suspend ones run once.
 */
package com.quamerex.metkaapp2.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quamerex.metkaapp2.data.entity.Session

@Dao
interface SessionDao {
    /**
     * Returns the row id that Room generated for the new session.
     */
    @Insert
    suspend fun insertSession(session: Session): Long

    @Update
    suspend fun updateSession(session: Session)

    @Delete
    suspend fun deleteSession(session: Session)

    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    fun getAllSessions(): LiveData<List<Session>>

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getSessionById(id: Long): Session?

    @Query("SELECT * FROM sessions WHERE endTime IS NULL ORDER BY startTime DESC LIMIT 1")
    suspend fun getActiveSession(): Session?

    @Query("SELECT * FROM sessions ORDER BY startTime DESC LIMIT 1")
    suspend fun getLatestSession(): Session?

    @Query("SELECT * FROM sessions WHERE endTime IS NULL ORDER BY startTime DESC LIMIT 1")
    fun getActiveSessionLiveData(): LiveData<Session?>

    /**
     * Sets only endTime, and an id with no row changes nothing.
     */
    @Query("UPDATE sessions SET endTime = :endTime WHERE id = :id")
    suspend fun endSession(id: Long, endTime: Long)
}
