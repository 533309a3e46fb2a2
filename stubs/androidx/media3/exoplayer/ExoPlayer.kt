// Stand-in for androidx.media3's ExoPlayer (not served here; a video renderer is not rebuilt).
// It decodes nothing. A prepared local file that exists becomes READY and reports its first
// frame on the main looper while playWhenReady; a missing file (or any non-file URI) reports
// onPlayerError. The position advances with elapsed time and speed while playing; seekTo,
// pause and play act on it.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File
import java.io.FileNotFoundException

class DefaultRenderersFactory(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun setEnableDecoderFallback(@Suppress("UNUSED_PARAMETER") enabled: Boolean): DefaultRenderersFactory = this
}

interface ExoPlayer : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") renderersFactory: DefaultRenderersFactory) {
        fun build(): ExoPlayer = YerelOynatici()
    }
}

private class YerelOynatici : ExoPlayer {
    private val ana = Handler(Looper.getMainLooper())
    private val dinleyiciler = ArrayList<Player.Listener>()
    private var oge: MediaItem? = null
    private var ilkKareBildirildi = false
    private var serbest = false
    // Position is konumTabani plus the time played since calisirkenAn, times the speed.
    private var konumTabani = 0L
    private var calisirkenAn = -1L
    private var hiz = 1f

    override var volume = 1f
    override var repeatMode = Player.REPEAT_MODE_OFF
    override var playbackState = Player.STATE_IDLE
        private set
    override var playWhenReady = false
        set(deger) {
            field = deger
            saatiAyarla()
            if (deger) ana.post { ilkKareyiBildir() }
        }

    override val currentPosition: Long
        get() = konumTabani + if (calisirkenAn >= 0) ((SystemClock.elapsedRealtime() - calisirkenAn) * hiz).toLong() else 0L
    override val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY

    override fun addListener(listener: Player.Listener) { dinleyiciler.add(listener) }
    override fun setMediaItem(mediaItem: MediaItem) { oge = mediaItem; konumTabani = 0L }

    override fun seekTo(positionMs: Long) {
        saatiAyarla(positionMs.coerceAtLeast(0L))
    }

    override fun prepare() {
        val u = oge?.uri
        ana.post {
            if (serbest) return@post
            val f = if (u?.scheme == "file") File(u.path ?: "") else null
            if (f == null || !f.isFile) {
                playbackState = Player.STATE_IDLE
                val hata = PlaybackException("kaynak acilamadi: $u", FileNotFoundException(u.toString()),
                    "ERROR_CODE_IO_FILE_NOT_FOUND")
                dinleyiciler.toList().forEach { it.onPlayerError(hata) }
                return@post
            }
            playbackState = Player.STATE_READY
            saatiAyarla()
            dinleyiciler.toList().forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
            ilkKareyiBildir()
        }
    }

    private fun ilkKareyiBildir() {
        if (serbest || ilkKareBildirildi || !isPlaying) return
        ilkKareBildirildi = true
        dinleyiciler.toList().forEach { it.onRenderedFirstFrame() }
    }

    // Konumu verilen değere sabitler; oynuyorsa saat şimdiden yeniden işler.
    private fun saatiAyarla(konum: Long = currentPosition) {
        konumTabani = konum
        calisirkenAn = if (isPlaying) SystemClock.elapsedRealtime() else -1L
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }
    override fun stop() { playbackState = Player.STATE_IDLE; saatiAyarla() }
    override fun release() { stop(); serbest = true; dinleyiciler.clear() }
    override fun setPlaybackSpeed(speed: Float) { saatiAyarla(); hiz = speed }
}
