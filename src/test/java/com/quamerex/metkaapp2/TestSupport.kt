/*
 * Shared helpers for the Robolectric tests. They reach the app's Room database through the test
 * Application, seed sessions and marks, fake the phone's video library and idle the main looper
 * until background work finishes. setUpMediaStore must run before addVideo so that the media
 * authority resolves. Each fake video's samples are keyed by the Uri the provider returned, which
 * is the Uri the shadow extractor later looks up.
 */
package com.quamerex.metkaapp2

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.entity.Timestamp
import com.quamerex.metkaapp2.data.repository.SessionRepository
import com.quamerex.metkaapp2.stubs.MediaStoreStub
import com.quamerex.metkaapp2.stubs.ShadowStubMediaExtractor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Each call builds a new repository, but over the same process-wide database.
 */
fun repository() = MetkaDatabase.getDatabase(app).let { SessionRepository(it.sessionDao(), it.timestampDao()) }

/**
 * Each test has its own Application, but the database and the view-model factory that the screens
 * ask for are kept process-wide: forgotten here, so that the test's own empty database is used.
 * Comes before the rule that starts the activity.
 */
class FreshDatabase : ExternalResource() {
    override fun before() {
        // Reflection nulls the static fields. getDeclaredField throws if a field is renamed, so a
        // renamed INSTANCE or _instance breaks every test that uses this rule.
        MetkaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Runs the inserts to completion on the calling thread and returns the new session's id. Marks are
 * absolute times in ms.
 */
fun addSession(start: Long, end: Long?, vararg marks: Long): Long = runBlocking {
    val database = MetkaDatabase.getDatabase(app)
    val id = database.sessionDao().insertSession(Session(startTime = start, endTime = end))
    marks.forEach { database.timestampDao().insertTimestamp(Timestamp(sessionId = id, timestamp = it)) }
    id
}

fun markCount(sessionId: Long) = runBlocking { repository().getTimestampCount(sessionId) }

/** Registers the media store stand-in. */
fun setUpMediaStore() {
    Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
}

/** A video of the phone's library, with a sample every 500 ms whose one byte is its number. */
fun addVideo(dateAdded: Long, duration: Long): Uri {
    val values = ContentValues()
    // The media store keeps date_added in seconds, so a t0 of 1_700_000_000_000 ms is stored as
    // 1_700_000_000.
    values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded / 1000)
    values.put(MediaStore.Video.Media.DURATION, duration)
    val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
    // For 60_000 ms this makes 121 samples at 0, 500 … 60_000 ms, stored in µs, whose bytes are 0
    // … 120. The byte wraps past 127, so sample numbers stay distinct only up to 63.5 s.
    ShadowStubMediaExtractor.videos[uri] = (0..duration step 500).map { it * 1000 to byteArrayOf((it / 500).toByte()) }
    return uri
}

/** Runs the main looper until work on other threads makes the condition hold. */
fun awaitTrue(condition: () -> Boolean) {
    // Gives up after 20 s. Each pass idles the main looper so posted work and broadcasts are
    // delivered, then sleeps so other threads can progress.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    awaitTrue { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Opens the details of the session that started at [start] from the sessions screen. */
fun ComposeTestRule.openSession(start: Long) {
    // waitForText matches whole strings by default, so this pattern, the default locale and the
    // default time zone have to agree with the card text the sessions screen shows.
    val card = "Start: " + SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault()).format(Date(start))
    waitForText(card)
    onNodeWithText(card).performClick()
    waitForText("Session Details")
}
