/*
 * Puts the session and timestamp DAOs behind one object and passes most calls straight through.
 * New sessions, new marks and session ends are stamped with the device clock at the moment of the
 * call. A started session gets the default clip durations and a null endTime, so it reads as
 * active until endSession runs.
 */
package com.quamerex.metkaapp2.data.repository

import androidx.lifecycle.LiveData
import com.quamerex.metkaapp2.data.dao.SessionDao
import com.quamerex.metkaapp2.data.dao.TimestampDao
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.entity.Timestamp

class SessionRepository(
    private val sessionDao: SessionDao,
    private val timestampDao: TimestampDao
) {
    // Session operations
    fun getAllSessions(): LiveData<List<Session>> = sessionDao.getAllSessions()

    suspend fun getSessionById(id: Long): Session? = sessionDao.getSessionById(id)

    suspend fun getActiveSession(): Session? = sessionDao.getActiveSession()

    suspend fun getLatestSession(): Session? = sessionDao.getLatestSession()

    fun getActiveSessionLiveData(): LiveData<Session?> = sessionDao.getActiveSessionLiveData()

    /**
     * Returns the new session's row id, which is the key that addTimestamp and endSession take.
     */
    suspend fun startSession(): Long {
        val session = Session(startTime = System.currentTimeMillis())
        return sessionDao.insertSession(session)
    }

    suspend fun endSession(sessionId: Long) {
        sessionDao.endSession(sessionId, System.currentTimeMillis())
    }

    suspend fun updateSession(session: Session) {
        sessionDao.updateSession(session)
    }

    suspend fun deleteSession(session: Session) {
        sessionDao.deleteSession(session)
    }

    /**
     * An id with no stored session is ignored. Deleting a session also removes its marks through
     * the cascading foreign key.
     */
    suspend fun deleteSession(sessionId: Long) {
        val session = getSessionById(sessionId)
        session?.let {
            deleteSession(it)
        }
    }

    // Timestamp operations
    fun getTimestampsForSession(sessionId: Long): LiveData<List<Timestamp>> =
        timestampDao.getTimestampsForSession(sessionId)

    suspend fun getTimestampsDirectly(sessionId: Long): List<Timestamp> =
        timestampDao.getTimestampsDirectly(sessionId)

    /**
     * If no session has this sessionId, the insert fails on the foreign key.
     */
    suspend fun addTimestamp(sessionId: Long): Long {
        val timestamp = Timestamp(
            sessionId = sessionId,
            timestamp = System.currentTimeMillis()
        )
        return timestampDao.insertTimestamp(timestamp)
    }

    suspend fun deleteTimestamp(timestamp: Timestamp) {
        timestampDao.deleteTimestamp(timestamp)
    }

    suspend fun deleteTimestamp(timestampId: Long) {
        timestampDao.deleteTimestampById(timestampId)
    }

    suspend fun getTimestampCount(sessionId: Long): Int =
        timestampDao.getTimestampCount(sessionId)
}
