/*
 * Matches session marks against videos in the phone's media library. findIntersectingVideos
 * queries the media store for videos whose recorded span overlaps the session and converts their
 * times to milliseconds. findVideoAt picks the video holding one instant. VideoProcessingService
 * uses both to cut clips, and countMarkersWithIntersectingVideos combines them into a count.
 */
package com.quamerex.metkaapp2.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

object VideoUtils {

    /**
     * One video of the phone's library. dateAdded and duration are in milliseconds, so that they
     * compare with marker times.
     */
    data class VideoInfo(
        val uri: Uri,
        val dateAdded: Long,
        val duration: Long
    )

    /**
     * The videos whose span [dateAdded, dateAdded + duration] overlaps [startTime, endTime]. A null
     * endTime (the session is still active) stands for now.
     */
    fun findIntersectingVideos(
        contentResolver: ContentResolver,
        startTime: Long,
        endTime: Long?
    ): List<VideoInfo> {
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION
        )
        // DATE_ADDED is in seconds, DURATION in milliseconds.
        val selection = "${MediaStore.Video.Media.DATE_ADDED} * 1000 <= CAST(? AS INTEGER) AND " +
            "${MediaStore.Video.Media.DATE_ADDED} * 1000 + ${MediaStore.Video.Media.DURATION} >= CAST(? AS INTEGER)"
        /**
         * The first argument bounds the video start against the session end, and the second bounds
         * the video end against the session start. Example: for a session from 1_000_000 to
         * 2_000_000, a video added at 1_500 s and lasting 60_000 ms passes both checks: 1_500_000
         * <= 2_000_000 and 1_560_000 >= 1_000_000.
         */
        val selectionArgs = arrayOf((endTime ?: System.currentTimeMillis()).toString(), startTime.toString())
        /**
         * A null cursor yields an empty list.
         */
        val cursor = contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        ) ?: return emptyList()
        return cursor.use {
            // Reads one row per element. Columns 0, 1 and 2 follow the projection order.
            List(it.count) { _ ->
                it.moveToNext()
                VideoInfo(
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0)),
                    dateAdded = it.getLong(1) * 1000,
                    duration = it.getLong(2)
                )
            }
        }
    }

    /**
     * How many of the markers lie inside the span of some video of the session, both ends
     * inclusive.
     */
    fun countMarkersWithIntersectingVideos(
        contentResolver: ContentResolver,
        markTimes: List<Long>,
        startTime: Long,
        endTime: Long?
    ): Int {
        val videos = findIntersectingVideos(contentResolver, startTime, endTime)
        // Queries the media store again on every call.
        return markTimes.count { findVideoAt(videos, it) != null }
    }

    /**
     * The first video whose span holds the time, both ends inclusive.
     */
    internal fun findVideoAt(videos: List<VideoInfo>, time: Long): VideoInfo? =
        videos.firstOrNull { time >= it.dateAdded && time <= it.dateAdded + it.duration }
}
