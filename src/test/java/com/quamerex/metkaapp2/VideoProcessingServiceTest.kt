/*
 * Tests clip cutting end to end on fake videos. Each test seeds a session with marks and a 60 s
 * video that starts at the same time. It starts processing either from the details screen or
 * through VideoProcessingService.startProcessing, then runs the recorded service by hand. Output
 * files in the public Movies folder are compared byte for byte with sample numbers, so each clip
 * shows exactly which samples it received. Progress broadcasts are gathered by a receiver
 * registered in the test.
 */
package com.quamerex.metkaapp2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.quamerex.metkaapp2.service.VideoProcessingService
import com.quamerex.metkaapp2.stubs.ShadowStubMediaExtractor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStubMediaExtractor::class])
class VideoProcessingServiceTest {
    /**
     * Order 0 clears the singletons before the order 1 rule launches MainActivity, so the activity
     * opens this test's empty database.
     */
    @get:Rule(order = 0)
    val freshDatabase = FreshDatabase()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Serves both as the session start and as the video's date_added, so the seeded video begins
     * exactly where the session does.
     */
    private val t0 = 1_700_000_000_000L
    private val movies get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)

    @Before
    fun setUp() = setUpMediaStore()

    /** Runs the processing that was asked for last. */
    private fun runStartedProcessing() {
        // Robolectric only records startService calls. This takes the most recent recorded intent,
        // consuming it, and runs the service on it with start id 1.
        Robolectric.buildService(VideoProcessingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /** The numbers of the video's samples (one each 500 ms) from [from] to [to] seconds. */
    private fun samples(from: Int, to: Int) = (from * 2..to * 2).map { it.toByte() }

    /**
     * While auto-advance is off nothing recomposes by itself, so each poll moves the clock one
     * frame before looking for the text.
     */
    private fun awaitText(text: String) = awaitTrue {
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun session(id: Long) = runBlocking { repository().getSessionById(id)!! }

    /** Registers a receiver as the details screen does; it collects each status with its count. */
    private fun receiveProgress(): List<String> {
        val progress = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Entries read like "Cutting clip 1 of 2 1/2": the status, a space, then
                // current/total, with 0 for a missing count. onReceive runs on the main looper
                // while awaitTrue idles it.
                progress += intent.getStringExtra(VideoProcessingService.EXTRA_PROGRESS_STATUS) + " " +
                    intent.getIntExtra(VideoProcessingService.EXTRA_PROGRESS_CURRENT, 0) + "/" +
                    intent.getIntExtra(VideoProcessingService.EXTRA_PROGRESS_TOTAL, 0)
            }
        }
        // The action has to be the one the service broadcasts; otherwise the list stays empty and
        // awaitTrue times out.
        app.registerReceiver(receiver, IntentFilter("com.quamerex.metkaapp2.PROGRESS_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
        return progress
    }

    @Test
    fun generateFromTheScreenCutsAClipPerMark() {
        addVideo(t0, 60_000)
        val id = addSession(t0, t0 + 60_000, t0 + 10_000, t0 + 30_000)
        rule.openSession(t0)
        // On the default small screen the button lies below the edge: its action is called.
        rule.onNodeWithText("Generate").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Seconds before").performTextReplacement("3")
        rule.onNodeWithText("Seconds after").performTextReplacement("1")
        rule.onNode(isToggleable()).performClick()
        // The progress dialog's spinner never idles: frames are advanced by hand while it shows.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Grab").performClick()
        awaitText("Processing Video")
        // The test waits until 3 and 1 are stored before the service is run, so the cuts below use
        // them.
        awaitTrue { session(id).clipDurationBefore == 3 && session(id).clipDurationAfter == 1 }

        runStartedProcessing()
        awaitText("Your action cut is ready!")
        rule.mainClock.autoAdvance = true
        // The mark at 10 s, with 3 s before and 1 s after, spans 7 to 11 s, which is samples 14 to
        // 22. Clip files are numbered from 1 in mark order.
        assertEquals(samples(7, 11), File(movies, "session_${id}_1.mp4").readBytes().toList())
        assertEquals(samples(27, 31), File(movies, "session_${id}_2.mp4").readBytes().toList())

        // A field left with a non-number keeps the stored value.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Generate").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Seconds before").performTextReplacement("x")
        rule.onNodeWithText("Seconds after").performTextReplacement("2")
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Grab").performClick()
        // Waiting for the after value to become 2 shows that the dialog has saved before the
        // before value is checked.
        awaitTrue { session(id).clipDurationAfter == 2 }
        assertEquals(3, session(id).clipDurationBefore)
    }

    @Test
    fun mergedClipsFollowOneAnotherWithProgress() {
        addVideo(t0, 60_000)
        val id = addSession(t0, t0 + 60_000, t0 + 10_000, t0 + 30_000)
        val progress = receiveProgress()
        // Passing true asks for one merged file, session_<id>.mp4, instead of one file per mark.
        VideoProcessingService.startProcessing(app, id, true)
        runStartedProcessing()
        awaitTrue { progress.size == 3 }
        assertEquals(listOf("Cutting clip 1 of 2 1/2", "Cutting clip 2 of 2 2/2"), progress.take(2))
        assertTrue(progress.last().startsWith("Completed"))
        // The defaults cut 5 s before and 2 s after each mark.
        assertEquals(samples(5, 12) + samples(25, 32), File(movies, "session_$id.mp4").readBytes().toList())
    }

    @Test
    fun completesWhenThereIsNothingToCut() {
        val noVideo = addSession(t0, t0 + 60_000, t0 + 10_000)
        // The media store row stays, but its samples are gone. The video is therefore found for
        // the later session, yet the extractor throws IOException when opening it.
        ShadowStubMediaExtractor.videos.remove(addVideo(t0 + 3_600_000, 60_000))
        val unreadable = addSession(t0 + 3_600_000, t0 + 3_660_000, t0 + 3_610_000)
        val progress = receiveProgress()
        for (id in listOf(noVideo, unreadable)) {
            VideoProcessingService.startProcessing(app, id, false)
            // Runs straight after each start, since runStartedProcessing consumes the most recent
            // intent.
            runStartedProcessing()
        }
        awaitTrue { progress.count { it.startsWith("Completed") } == 2 }
        assertTrue(progress.any { it.startsWith("Completed: no marker lies in a video") })
        assertTrue(progress.any { it.startsWith("Completed with an error") })
    }
}
