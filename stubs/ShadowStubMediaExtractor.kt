/*
 * Unlike Android's MediaExtractor, seekTo ignores its mode and always lands at or before the time,
 * selectTrack does nothing, and every track reports the same fixed 16×16 AVC format.
 */
package com.quamerex.metkaapp2.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the phone's video demuxer in tests: a Robolectric shadow of MediaExtractor that
 * serves, as one track of sync samples, the samples (time in µs, bytes) that a test registers for
 * a video's Uri in [videos]. Robolectric's own shadow has no sample times and no seekTo.
 */
@Implements(MediaExtractor::class)
class ShadowStubMediaExtractor {
    private var samples: List<Pair<Long, ByteArray>> = emptyList()
    private var index = 0

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        samples = videos[uri] ?: throw IOException("No video at $uri")
    }

    @Implementation
    protected fun getTrackCount() = 1

    @Implementation
    protected fun getTrackFormat(track: Int): MediaFormat = MediaFormat.createVideoFormat("video/avc", 16, 16)

    @Implementation
    protected fun selectTrack(track: Int) {}

    /** Every sample is a sync sample, so this lands on the last sample at or before the time. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        index = maxOf(0, samples.indexOfLast { it.first <= timeUs })
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = samples.getOrNull(index)?.second ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(data)
        buffer.flip()
        buffer.position(offset)
        return data.size
    }

    @Implementation
    protected fun getSampleTime() = samples.getOrNull(index)?.first ?: -1L

    @Implementation
    protected fun getSampleTrackIndex() = if (index < samples.size) 0 else -1

    @Implementation
    protected fun getSampleFlags() = MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun advance() = ++index < samples.size

    @Implementation
    protected fun release() {}

    companion object {
        val videos = mutableMapOf<Uri, List<Pair<Long, ByteArray>>>()
    }
}
