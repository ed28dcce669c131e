/*
 * Turns a session's marks into video clips. startProcessing sends the session id and the merge
 * flag. onStartCommand runs process on an IO coroutine, always broadcasts a final status and then
 * stops itself for that start. process converts each mark that falls inside a library video into a
 * Clip measured in microseconds, and passes each clip through its own MediaExtractor. All clips
 * feed one MediaMuxer in merge mode; otherwise each clip gets a fresh muxer. copyClip returns the
 * time offset at which the next clip continues inside the same output.
 */
package com.quamerex.metkaapp2.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.IBinder
import com.quamerex.metkaapp2.data.database.MetkaDatabase
import com.quamerex.metkaapp2.data.repository.SessionRepository
import com.quamerex.metkaapp2.utils.VideoUtils
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Cuts a clip around each marker of a session out of the video it lies in, without re-encoding,
 * into the phone's Movies folder: one file per marker, or all clips merged into one. Progress goes
 * out as PROGRESS_UPDATE broadcasts; the last one's status starts with "Completed".
 */
class VideoProcessingService : Service() {

    /**
     * startUs and endUs are microsecond positions inside the video, in the same units as
     * MediaExtractor sample times.
     */
    private class Clip(val video: VideoUtils.VideoInfo, val startUs: Long, val endUs: Long)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to session 0.
        val sessionId = intent?.getLongExtra(EXTRA_SESSION_ID, 0L) ?: 0L
        val mergeIntoOne = intent?.getBooleanExtra(EXTRA_MERGE_INTO_ONE, false) ?: false
        // Each start gets its own scope, so two starts run side by side on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception becomes the final status, so listeners still receive a message that
            // starts with "Completed".
            val status = try {
                process(sessionId, mergeIntoOne)
            } catch (e: Exception) {
                "Completed with an error: ${e.message}"
            }
            // Zero for both current and total marks this as the closing broadcast.
            sendProgress(status, 0, 0)
            // stopSelf(startId) only stops the service if no newer start has arrived, so an older
            // job finishing does not end a newer one.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private suspend fun process(sessionId: Long, mergeIntoOne: Boolean): String {
        val database = MetkaDatabase.getDatabase(this)
        val repository = SessionRepository(database.sessionDao(), database.timestampDao())
        val session = repository.getSessionById(sessionId) ?: return "Completed: the session no longer exists"
        // A null endTime, meaning the session is still active, is treated as now.
        val videos = VideoUtils.findIntersectingVideos(contentResolver, session.startTime, session.endTime)
        // Marks come oldest first, so merged clips follow one another in time.
        val clips = repository.getTimestampsDirectly(sessionId).mapNotNull { mark ->
            VideoUtils.findVideoAt(videos, mark.timestamp)?.let { video ->
                val at = mark.timestamp - video.dateAdded
                // clipDurationBefore and clipDurationAfter are scaled by 1000 into milliseconds,
                // then the result by 1000 into microseconds. Example: the video is added at
                // 60_000, the mark is at 70_000, so at = 10_000. With before = 5, the start is
                // max(0, 5_000) = 5_000 ms, or 5_000_000 µs. With after = 15 and duration 60_000,
                // the end is min(60_000, 25_000) = 25_000 ms. The start is clamped at 0 and the
                // end at the video's length.
                Clip(
                    video,
                    maxOf(0L, at - session.clipDurationBefore * 1000L) * 1000,
                    minOf(video.duration, at + session.clipDurationAfter * 1000L) * 1000
                )
            }
        }
        // Returns before any output file is created.
        if (clips.isEmpty()) return "Completed: no marker lies in a video"

        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        folder.mkdirs()
        val files = mutableListOf<File>()
        // At most one output is open at a time. In merge mode it stays open across loop
        // iterations.
        var muxer: MediaMuxer? = null
        // Presentation time, in microseconds, at which the next clip starts inside the current
        // output.
        var nextUs = 0L
        try {
            for ((index, clip) in clips.withIndex()) {
                sendProgress("Cutting clip ${index + 1} of ${clips.size}", index + 1, clips.size)
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(this, clip.video.uri, null)
                    // In merge mode only the first clip's video defines the output tracks. Later
                    // clips write by their own track indices, so every merged video must have the
                    // same track layout.
                    if (muxer == null) {
                        files += File(folder, if (mergeIntoOne) "session_$sessionId.mp4" else "session_${sessionId}_${index + 1}.mp4")
                        muxer = MediaMuxer(files.last().path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        // Tracks are added in extractor order, so muxer track i matches extractor
                        // track i. copyClip relies on this when it writes by sampleTrackIndex.
                        for (track in 0 until extractor.trackCount) muxer.addTrack(extractor.getTrackFormat(track))
                        // MediaMuxer needs all tracks added before start.
                        muxer.start()
                        nextUs = 0L
                    }
                    nextUs = copyClip(extractor, muxer, clip, nextUs)
                } finally {
                    // Released for every clip, even when reading or writing throws.
                    extractor.release()
                }
                // Per-clip mode closes the file here, so the next iteration opens a new one under
                // the next index.
                if (!mergeIntoOne) {
                    muxer.stop()
                    muxer.release()
                    muxer = null
                }
            }
        } finally {
            // Closes whatever is still open: the merged output after the loop, or a file cut short
            // by an exception.
            muxer?.run { stop(); release() }
        }
        // Registers the new files with the media library so they show up in gallery apps.
        MediaScannerConnection.scanFile(this, files.map { it.path }.toTypedArray(), null, null)
        return "Completed: ${files.size} video(s) saved to Movies"
    }

    /**
     * Copies the samples of [clip] as they are, their times moved to start at [offsetUs]. Returns
     * the time where a following clip starts.
     */
    private fun copyClip(extractor: MediaExtractor, muxer: MediaMuxer, clip: Clip, offsetUs: Long): Long {
        // Selecting every track makes the extractor deliver audio and video interleaved in time
        // order.
        for (track in 0 until extractor.trackCount) extractor.selectTrack(track)
        // Starts at the sync sample at or before startUs. Samples earlier than startUs are read
        // but not written.
        extractor.seekTo(clip.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val buffer = ByteBuffer.allocate(BUFFER_SIZE)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            val time = extractor.sampleTime
            // A negative size means no samples are left. The first sample on any track past endUs
            // ends the clip for all tracks.
            if (size < 0 || time > clip.endUs) break
            if (time >= clip.startUs) {
                // Carries the key-frame flag over so the muxer marks sync samples in the output.
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                // Example: with offsetUs 0 and startUs 5_000_000, a sample at 5_040_000 is written
                // at 40_000.
                info.set(0, size, offsetUs + time - clip.startUs, flags)
                muxer.writeSampleData(extractor.sampleTrackIndex, buffer, info)
            }
            extractor.advance()
        }
        // Example: with offsetUs 0, start 5_000_000 and end 25_000_000, the result is 20_000_001.
        // The +1 puts the next clip's first sample after a sample that lay exactly at endUs.
        return offsetUs + clip.endUs - clip.startUs + 1
    }

    private fun sendProgress(status: String, current: Int, total: Int) {
        // setPackage limits delivery to this app's receivers.
        sendBroadcast(
            Intent(ACTION_PROGRESS_UPDATE)
                .setPackage(packageName)
                .putExtra(EXTRA_PROGRESS_STATUS, status)
                .putExtra(EXTRA_PROGRESS_CURRENT, current)
                .putExtra(EXTRA_PROGRESS_TOTAL, total)
        )
    }

    companion object {
        const val ACTION_PROGRESS_UPDATE = "com.quamerex.metkaapp2.PROGRESS_UPDATE"
        const val EXTRA_PROGRESS_STATUS = "progress_status"
        const val EXTRA_PROGRESS_CURRENT = "progress_current"
        const val EXTRA_PROGRESS_TOTAL = "progress_total"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_MERGE_INTO_ONE = "merge_into_one"
        /**
         * 4 MiB, the largest sample readSampleData can place into the buffer.
         */
        private const val BUFFER_SIZE = 4 * 1024 * 1024

        fun startProcessing(context: Context, sessionId: Long, mergeIntoOne: Boolean) {
            // A plain started service that posts no foreground notification.
            context.startService(
                Intent(context, VideoProcessingService::class.java)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
                    .putExtra(EXTRA_MERGE_INTO_ONE, mergeIntoOne)
            )
        }
    }
}
