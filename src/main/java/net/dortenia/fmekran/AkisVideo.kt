/*
 * Wraps a Media3 PlayerView around one ExoPlayer at a time for silent, full-screen playback
 * without controls, from local paths or URIs. oynat first releases any previous player, then
 * builds a new one, wires its events to the ilkKare, bitti and hata callbacks, and starts
 * playback. birak tears the player down and is also the first step of every oynat. The seek,
 * pause, resume, speed and position methods act on whichever player is current, and quietly do
 * nothing when there is none or when the player throws.
 */
package net.dortenia.fmekran

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File

/**
 * Tam ekran video oynatici (ExoPlayer). Dosya yolunu, http(s) adresini,
 * file:// veya content:// URI'yi oynatir.
 */
class AkisVideo @JvmOverloads constructor(
    baglam: Context,
    nitelikler: AttributeSet? = null,
    stil: Int = 0,
) : PlayerView(baglam, nitelikler, stil) {

    /**
     * Called at most once per oynat call, from whichever comes first: the first rendered frame or
     * the 700 ms ready fallback.
     */
    var ilkKare: (() -> Unit)? = null
    /**
     * Fires only when the item reaches its end and looping is off.
     */
    var bitti: (() -> Unit)? = null
    /**
     * Receives the error code name plus the cause message, or the message of an exception thrown
     * during setup.
     */
    var hata: ((String) -> Unit)? = null

    /**
     * Null whenever no playback is set up. The delayed ready check compares against it by
     * identity, so players that have since been replaced are ignored.
     */
    internal var oynatici: ExoPlayer? = null

    enum class Mod { DOLDUR, SIGDIR, ESNET }

    var mod: Mod = Mod.DOLDUR
        set(deger) {
            field = deger
            // ZOOM fills the view and crops the overflow, FIT letterboxes the whole frame, and
            // FILL stretches the frame to the view, ignoring its aspect ratio.
            resizeMode = when (deger) {
                Mod.DOLDUR -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                Mod.SIGDIR -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                Mod.ESNET  -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }

    init {
        useController = false
        keepScreenOn = true
        mod = Mod.DOLDUR
    }

    /**
     * Videoyu sessiz oynatir. [ofsetMs] 150 ms'den buyukse oraya atlar.
     * [dongu]=true ise biter bitmez basa sarar.
     */
    fun oynat(kaynak: String, ofsetMs: Int = 0, dongu: Boolean = false) {
        birak()
        try {
            // Local to this call, so each new oynat gets its own once-only signal.
            var ilkKareSinyallendi = false
            fun ilkKareyiBildir() {
                if (!ilkKareSinyallendi) {
                    ilkKareSinyallendi = true
                    ilkKare?.invoke()
                }
            }

            val yeniOynatici = ExoPlayer.Builder(
                context,
                DefaultRenderersFactory(context)
                    // Kod cozucu acilamazsa yedek kod cozucuye gecilir.
                    .setEnableDecoderFallback(true),
            )
                .build()
            oynatici = yeniOynatici
            setPlayer(yeniOynatici)
            yeniOynatici.volume = 0f          // sessiz
            yeniOynatici.repeatMode = if (dongu) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            yeniOynatici.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    ilkKareyiBildir()
                }

                override fun onPlaybackStateChanged(durum: Int) {
                    // Hazir durumda 700 ms sonra hala ayni oynatici hazirsa ilk kare bildirilir (tek sefer).
                    if (durum == Player.STATE_READY && yeniOynatici.playWhenReady) {
                        // View.postDelayed runs this on the UI thread. If birak or a newer oynat
                        // has swapped oynatici by then, the check fails and nothing is signalled.
                        postDelayed({
                            if (oynatici === yeniOynatici && yeniOynatici.playbackState == Player.STATE_READY) {
                                ilkKareyiBildir()
                            }
                        }, 700)
                    }
                    if (durum == Player.STATE_ENDED && !dongu) bitti?.invoke()
                }

                override fun onPlayerError(istisna: PlaybackException) {
                    val ayrinti = buildString {
                        append(istisna.errorCodeName)
                        istisna.cause?.message?.let { append(": ").append(it) }
                    }
                    Log.w("DORTENIA", "ExoPlayer video hatasi: $ayrinti", istisna)
                    hata?.invoke(ayrinti)
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d("DORTENIA", "video boyutu ${videoSize.width}x${videoSize.height}")
                }
            })

            // Kaynak türü: yol / http(s) / content / file
            val uri = when {
                kaynak.startsWith("http://", true) ||
                kaynak.startsWith("https://", true) ||
                kaynak.startsWith("content://", true) ||
                kaynak.startsWith("file://", true) -> Uri.parse(kaynak)
                else -> Uri.fromFile(File(kaynak))
            }
            yeniOynatici.setMediaItem(MediaItem.fromUri(uri))
            // Offsets of 150 ms or less start from the beginning, e.g. 120 plays from 0 while 900
            // seeks to 0.9 s.
            if (ofsetMs > 150) yeniOynatici.seekTo(ofsetMs.toLong())
            yeniOynatici.prepare()
            yeniOynatici.playWhenReady = true
        } catch (t: Exception) {
            Log.w("DORTENIA", "video hazirlanamadi", t)
            hata?.invoke(t.message ?: t.javaClass.simpleName)
        }
    }

    fun birak() {
        val eski = oynatici
        // The field is cleared before stopping, so pending ready checks see the mismatch. Errors
        // from stop and release are swallowed.
        oynatici = null
        setPlayer(null)
        eski?.run {
            try { stop() } catch (_: Exception) {}
            try { release() } catch (_: Exception) {}
        }
    }

    /**
     * Returns 0 when there is no player. The Long position is narrowed to Int.
     */
    fun konumMs(): Int = try { (oynatici?.currentPosition ?: 0L).toInt() } catch (_: Exception) { 0 }
    fun oynuyorMu(): Boolean = try { oynatici?.isPlaying == true } catch (_: Exception) { false }

    fun konumaGit(ms: Int) { try { oynatici?.seekTo(ms.toLong()) } catch (_: Exception) {} }
    fun duraklat() { try { oynatici?.pause() } catch (_: Exception) {} }
    fun devamEt() { try { oynatici?.play() } catch (_: Exception) {} }
    // Hiz 0.97-1.03 araligina sinirlanir.
    fun hizAyarla(hiz: Float) {
        // For example, 1.2 is applied as 1.03 and 0.5 as 0.97.
        try { oynatici?.setPlaybackSpeed(hiz.coerceIn(0.97f, 1.03f)) } catch (_: Exception) {}
    }
}
