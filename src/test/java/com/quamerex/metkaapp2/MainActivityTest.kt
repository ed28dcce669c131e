/*
 * Robolectric UI tests for the sessions list. The first test drives the full flow through the
 * launched activity: start, two marks, stop, open details and go back, then delete by swiping the
 * card. It checks the database alongside the screen. The second test composes the delete panel
 * alone and swaps the session it gets, to show that the delete callback follows the current
 * session.
 */
package com.quamerex.metkaapp2

import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.dp
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.ui.screen.SessionItemBoxContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so it applies before the activity is launched.
     */
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startMarkStopOpenAndDeleteASession() {
        rule.onNodeWithText("Start Session").performClick()
        rule.waitForText("Active")
        // The active session's id is needed later to count its marks in the database.
        val id = runBlocking { repository().getActiveSession()!!.id }

        rule.onNodeWithText("Mark").performClick()
        rule.onNodeWithText("Mark").performClick()
        awaitTrue { markCount(id) == 2 }

        rule.onNodeWithText("Stop Session").performClick()
        // The ended card now shows an end time, and the button row falls back to Start Session.
        rule.waitForText("End:", substring = true)
        rule.waitForText("Start Session")

        rule.onNodeWithText("End:", substring = true).performClick()
        rule.waitForText("Total Markers: 2")
        // Back goes through the dispatcher, where the screen's BackHandler returns to the list.
        rule.activity.onBackPressedDispatcher.onBackPressed()

        // The swipe uncovers the delete panel behind the card.
        rule.onNodeWithText("End:", substring = true).performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Delete").performClick()
        awaitTrue { rule.onAllNodesWithText("Start:", substring = true).fetchSemanticsNodes().isEmpty() }
        // The session's marks are gone along with it.
        assertEquals(0, markCount(id))
    }

    // One slot shows another session after a tap: the next tap deletes the one shown.
    @Test
    fun thePanelDeletesTheSessionItShowsNow() {
        val deleted = mutableListOf<Long>()
        // Held in snapshot state, so assigning a new session recomposes the content.
        var session by mutableStateOf(Session(id = 1, startTime = 0))
        rule.runOnUiThread {
            rule.activity.setContent {
                // Built on every composition rather than remembered, so it always receives the
                // current session. The -100f offset keeps the panel uncovered.
                val boxContent = SessionItemBoxContent(
                    { deleted += it }, session, rememberCoroutineScope(), remember { Animatable(-100f) }, remember { mutableStateOf(80.dp) }
                )
                BoxWithConstraints { with(boxContent) { invoke() } }
            }
        }
        rule.onNodeWithContentDescription("Delete").performClick()
        session = Session(id = 2, startTime = 0)
        rule.onNodeWithContentDescription("Delete").performClick()
        assertEquals(listOf(1L, 2L), deleted)
    }
}
