/*
 * Repository test against a fresh database. It covers the active session's lifecycle, the time
 * order of marks and the removal of marks together with their session.
 */
package com.quamerex.metkaapp2

import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.entity.Timestamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    @get:Rule
    val freshDatabase = FreshDatabase()

    @Test
    fun activeSessionMarksAndCascade() = runBlocking {
        val repository = repository()
        val id = repository.startSession()
        assertEquals(id, repository.getActiveSession()?.id)

        val now = repository.addTimestamp(id)
        // Inserted after the first mark, but with an older time of 1. It comes back first, so the
        // list is ordered by time and not by id.
        val earlier = MetkaDatabase.getDatabase(app).timestampDao().insertTimestamp(Timestamp(sessionId = id, timestamp = 1))
        assertEquals(listOf(earlier, now), repository.getTimestampsDirectly(id).map { it.id })

        repository.endSession(id)
        assertNull(repository.getActiveSession())

        repository.deleteSession(id)
        assertNull(repository.getSessionById(id))
        // Deleting the session also removed its marks.
        assertEquals(0, repository.getTimestampCount(id))
    }
}
