/*
 * Tests for the session details screen, reached from the list through openSession. They seed
 * videos into the shadow media store and build sessions with marks, then check the counts and
 * labels that follow from which marks fall inside a video. They also cover deleting a mark by
 * swipe, stopping an active session, and resuming only the latest ended session. The final test
 * calls the view model's delete directly.
 */
package com.quamerex.metkaapp2

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.quamerex.metkaapp2.service.OverlayService
import com.quamerex.metkaapp2.viewmodel.SessionDetailsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

// A phones size: on the default 320dp the rows hold fewer marks and cannot swipe open.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionDetailsTest {
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A whole number of seconds, so the media store's second-based add time keeps these values
     * exact.
     */
    private val t0 = 1_700_000_000_000L

    @Before
    fun setUp() = setUpMediaStore()

    @Test
    fun countsAndLabelsFollowTheMarks() {
        // Videos at t0+60 s and t0+3600 s, each lasting 60 s. Only the first one overlaps the
        // session, which ends at t0+600 s.
        addVideo(t0 + 60_000, 60_000)
        addVideo(t0 + 3_600_000, 60_000)
        // Marks at +70 s and +80 s fall inside the first video and count as valid. The mark at
        // +200 s falls in no video and counts as invalid.
        addSession(t0, t0 + 600_000, t0 + 70_000, t0 + 80_000, t0 + 200_000)
        rule.openSession(t0)
        rule.waitForText("Valid Markers: 2")
        rule.onNodeWithText("Intersecting Videos: 1").assertExists()
        rule.onNodeWithText("Invalid Markers: 1").assertExists()
        rule.onAllNodesWithText("Valid").assertCountEquals(2)
        rule.onAllNodesWithText("Invalid").assertCountEquals(1)

        // A 300 px drag to the left opens the first valid row so its Delete appears.
        rule.onAllNodesWithText("Valid")[0].performTouchInput { swipeLeft(startX = centerX, endX = centerX - 300f) }
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitForText("Total Markers: 2")
        rule.waitForText("Valid Markers: 1")
        rule.onNodeWithText("Invalid Markers: 1").assertExists()
        // The view model's own count agrees with what the screen shows.
        assertEquals(2, detailsViewModel().timestampCount.value)
    }

    @Test
    fun stopRecordingEndsTheActiveSession() {
        // The session started 150 s ago and is still running. The video spans +30 s to +60 s, and
        // the mark at +40 s lies inside it.
        val start = System.currentTimeMillis() - 150_000
        addVideo(start + 30_000, 30_000)
        addSession(start, null, start + 40_000)
        rule.openSession(start)
        // While the session is active, its span reaches until now.
        rule.waitForText("Valid Markers: 1")
        rule.onNodeWithText("Intersecting Videos: 1").assertExists()

        rule.onNodeWithText("Stop Recording").performClick()
        // The end is set to now, 150 s after the start, which the screen shows as 2 minutes.
        rule.waitForText("Duration: 2 minutes")
        rule.onNodeWithText("End:", substring = true).assertExists()
        // Stopping the recording also stops the overlay service.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun onlyTheLatestEndedSessionResumes() {
        // Lets the resume start the overlay service instead of opening the permission screen.
        ShadowSettings.setCanDrawOverlays(true)
        addSession(t0, t0 + 60_000)
        val latest = addSession(t0 + 3_600_000, t0 + 3_660_000)
        rule.openSession(t0 + 3_600_000)
        rule.waitForText("Resume")
        rule.onNodeWithText("Resume").performClick()
        rule.waitForText("Stop Recording")
        // Resuming clears the end time, so the session is active again.
        assertNull(runBlocking { repository().getSessionById(latest)!!.endTime })
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        rule.onNodeWithContentDescription("Back").performClick()
        rule.openSession(t0)
        // The older session is not the latest, so it offers Generate and no Resume.
        awaitTrue { detailsViewModel().isLatestSession.value == false }
        rule.onNodeWithText("Generate").assertExists()
        rule.onNodeWithText("Resume").assertDoesNotExist()
    }

    /**
     * Fetched from the activity's view model store.
     */
    private fun detailsViewModel() = ViewModelProvider(rule.activity, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
        .get(SessionDetailsViewModel::class.java)

    @Test
    fun deleteSessionCallsBackWhenDone() {
        val id = addSession(t0, t0 + 60_000, t0 + 1_000)
        var done = false
        // Built directly, outside any screen.
        SessionDetailsViewModel(app as Application).deleteSession(id) { done = true }
        awaitTrue { done }
        assertNull(runBlocking { repository().getSessionById(id) })
        assertEquals(0, markCount(id))
    }
}
