// Stand-in for androidx.media3 (not served here): only the members AkisVideo calls.
// It decodes and renders nothing; see exoplayer/ExoPlayer.kt for what the player does.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(internal val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem(uri)
    }
}

/**
 * Here the error code name is passed in as a string, whereas media3's PlaybackException takes an
 * integer error code and derives the name from it.
 */
class PlaybackException(mesaj: String, neden: Throwable?, val errorCodeName: String) : Exception(mesaj, neden)

class VideoSize(val width: Int, val height: Int)

interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
    }

    interface Listener {
        fun onRenderedFirstFrame() {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
    }

    var volume: Float
    var repeatMode: Int
    var playWhenReady: Boolean
    val playbackState: Int
    val currentPosition: Long
    val isPlaying: Boolean

    fun addListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun seekTo(positionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun setPlaybackSpeed(speed: Float)
}
