package com.quamerex.metkaapp2

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startMarkStopOpenAndDeleteASession() {
        rule.onNodeWithText("Start Session").performClick()
        rule.waitForText("Active")
        val id = runBlocking { repository().getActiveSession()!!.id }

        rule.onNodeWithText("Mark").performClick()
        rule.onNodeWithText("Mark").performClick()
        awaitTrue { markCount(id) == 2 }

        rule.onNodeWithText("Stop Session").performClick()
        rule.waitForText("End:", substring = true)
        rule.waitForText("Start Session")

        rule.onNodeWithText("End:", substring = true).performClick()
        rule.waitForText("Total Markers: 2")
        rule.activity.onBackPressedDispatcher.onBackPressed()

        rule.onNodeWithText("End:", substring = true).performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Delete").performClick()
        awaitTrue { rule.onAllNodesWithText("Start:", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, markCount(id))
    }
}
