/*
 * Backs a screen for one stored session. loadSession reads the session and its timestamp count
 * from the repository, checks whether it is the newest session, and counts the device videos that
 * overlap its time span and the marks that fall on such videos. Timestamps are exposed through a
 * switchMap keyed on the current session id. Edits such as clip durations, ending, resuming or
 * deleting go to the repository first and then refresh the cached session and counts. Each public
 * call launches on viewModelScope, so its results arrive asynchronously.
 */
package com.quamerex.metkaapp2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.entity.Timestamp
import com.quamerex.metkaapp2.data.repository.SessionRepository
import com.quamerex.metkaapp2.utils.VideoUtils
import kotlinx.coroutines.launch

class SessionDetailsViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository: SessionRepository
    
    private val _session = MutableLiveData<Session?>()
    val session: LiveData<Session?> get() = _session
    
    private val _currentSessionId = MutableLiveData<Long>()
    
    /**
     * Emits nothing until loadSession sets _currentSessionId. Each new id replaces the previous
     * source LiveData.
     */
    val timestamps: LiveData<List<Timestamp>> = _currentSessionId.switchMap { sessionId ->
        repository.getTimestampsForSession(sessionId)
    }
    
    private val _timestampCount = MutableLiveData<Int>()
    val timestampCount: LiveData<Int> get() = _timestampCount
    
    private val _intersectingVideoCount = MutableLiveData<Int>()
    val intersectingVideoCount: LiveData<Int> get() = _intersectingVideoCount
    
    private val _validMarkerCount = MutableLiveData<Int>()
    val validMarkerCount: LiveData<Int> get() = _validMarkerCount
    
    private val _isLatestSession = MutableLiveData<Boolean>()
    val isLatestSession: LiveData<Boolean> get() = _isLatestSession
    
    init {
        val database = MetkaDatabase.getDatabase(application)
        repository = SessionRepository(database.sessionDao(), database.timestampDao())
    }
    
    /**
     * The session is posted before the id, so session observers see it before timestamps switches.
     * The count, the latest check and the video work then run one after another in the same
     * coroutine. If no session is found, both video counts stay unset.
     */
    fun loadSession(sessionId: Long) {
        viewModelScope.launch {
            val loadedSession = repository.getSessionById(sessionId)
            
            _session.value = loadedSession
            _currentSessionId.value = sessionId
            
            _timestampCount.value = repository.getTimestampCount(sessionId)
            
            // Check if this is the latest session
            checkIfLatestSession(sessionId)
            
            loadedSession?.let { calculateVideoIntersections(it) }
        }
    }
    
    private suspend fun checkIfLatestSession(sessionId: Long) {
        try {
            val latestSession = repository.getLatestSession()
            // If no latest session exists, null never equals sessionId, so the result is false.
            _isLatestSession.value = latestSession?.id == sessionId
        } catch (e: Exception) {
            // If we can't determine, default to false
            _isLatestSession.value = false
        }
    }
    
    /**
     * endTime may be null for a running session and is passed on as is. Any exception, including
     * one from the video query, resets both counts to 0.
     */
    private suspend fun calculateVideoIntersections(session: Session) {
        try {
            val contentResolver = getApplication<Application>().contentResolver
            
            // Find intersecting videos
            val intersectingVideos = VideoUtils.findIntersectingVideos(
                contentResolver,
                session.startTime,
                session.endTime
            )
            _intersectingVideoCount.value = intersectingVideos.size
            
            // Count valid markers
            val timestampEntities = try {
                // Reads the timestamps once instead of using the timestamps LiveData, which may
                // not have emitted yet. A failure gives an empty list rather than aborting the
                // video count.
                getTimestampsDirectly(session.id)
            } catch (e: Exception) {
                emptyList()
            }
            
            // Only the raw times are kept. For example, three stored marks yield three times, and
            // the result counts how many of them have an overlapping video.
            val markTimes = timestampEntities.map { it.timestamp }
            
            val validMarkerCount = VideoUtils.countMarkersWithIntersectingVideos(
                contentResolver,
                markTimes,
                session.startTime,
                session.endTime
            )
            _validMarkerCount.value = validMarkerCount
            
        } catch (e: Exception) {
            _intersectingVideoCount.value = 0
            _validMarkerCount.value = 0
        }
    }
    
    private suspend fun getTimestampsDirectly(sessionId: Long): List<Timestamp> {
        return try {
            repository.getTimestampsDirectly(sessionId)
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Builds the update from the cached session, so nothing happens before loadSession has set
     * one. The database write completes before the LiveData changes.
     */
    fun updateClipDurations(sessionId: Long, before: Int, after: Int) {
        viewModelScope.launch {
            _session.value?.let { currentSession ->
                val updatedSession = currentSession.copy(
                    clipDurationBefore = before,
                    clipDurationAfter = after
                )
                repository.updateSession(updatedSession)
                _session.value = updatedSession
            }
        }
    }
    
    fun endSession(sessionId: Long) {
        viewModelScope.launch {
            // Re-reads the session after ending it so its endTime comes from the repository, then
            // recounts videos for the now-closed span.
            repository.endSession(sessionId)
            _session.value = repository.getSessionById(sessionId)
            val session = _session.value
            if (session != null) {
                calculateVideoIntersections(session)
            }
        }
    }
    
    /**
     * Clears endTime on the cached copy and sets the latest flag directly, without querying the
     * repository.
     */
    fun resumeSession(sessionId: Long) {
        viewModelScope.launch {
            _session.value?.let { currentSession ->
                val resumedSession = currentSession.copy(
                    endTime = null
                )
                repository.updateSession(resumedSession)
                _session.value = resumedSession
                _isLatestSession.value = true
            }
        }
    }
    
    fun deleteTimestamp(timestampId: Long) {
        viewModelScope.launch {
            // After the delete, the count and both video figures are recomputed from the cached
            // session. If none is cached, only the delete happens.
            repository.deleteTimestamp(timestampId)
            
            _session.value?.let { currentSession ->
                _timestampCount.value = repository.getTimestampCount(currentSession.id)
                calculateVideoIntersections(currentSession)
            }
        }
    }
    
    /**
     * onComplete runs in the coroutine only after the delete returns, and it is skipped if the
     * delete throws. The cached session is left as it was.
     */
    fun deleteSession(sessionId: Long, onComplete: () -> Unit) {
        viewModelScope.launch {
            repository.deleteSession(sessionId)
            onComplete()
        }
    }
}
