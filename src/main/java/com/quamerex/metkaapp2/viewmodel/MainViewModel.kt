/*
 * Keeps the session list and the active session for the screen and turns user actions into
 * repository calls on the view model's coroutine scope. The init block builds the repository from
 * the shared database and exposes both LiveData streams. Ending a session and adding a timestamp
 * read the active session's current value, so both do nothing while that value is null.
 */
package com.quamerex.metkaapp2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.repository.SessionRepository
import com.quamerex.metkaapp2.service.OverlayService
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: SessionRepository
    val allSessions: LiveData<List<Session>>
    val activeSession: LiveData<Session?>

    init {
        val database = MetkaDatabase.getDatabase(application)
        repository = SessionRepository(database.sessionDao(), database.timestampDao())
        allSessions = repository.getAllSessions()
        activeSession = repository.getActiveSessionLiveData()
    }

    fun startNewSession() {
        viewModelScope.launch {
            // The overlay is started only after the repository returns the new session's id, which
            // it is given.
            val sessionId = repository.startSession()
            OverlayService.startOverlay(getApplication(), sessionId)
        }
    }

    fun endCurrentSession() {
        viewModelScope.launch {
            activeSession.value?.let { session ->
                repository.endSession(session.id)
                // The overlay stops only after the session has been ended, and only when a session
                // was active.
                OverlayService.stopOverlay(getApplication())
            }
        }
    }

    fun addTimestampToCurrentSession() {
        viewModelScope.launch {
            activeSession.value?.let { session ->
                repository.addTimestamp(session.id)
            }
        }
    }

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            repository.deleteSession(sessionId)
        }
    }
}
