package net.dortenia.fmekran

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

class MainActivity : Activity() {

    internal var aktifVideo: AkisVideo? = null
    internal val anaThread = Handler(Looper.getMainLooper())

    @Volatile internal var akis: List<Api.Medya> = emptyList()
    internal var indeks = 0
    @Volatile internal var jeton = 0

    private lateinit var kapakGorunum: ImageView
    @Volatile private var kapakSayac = 0
    @Volatile internal var kapakIstendi = false

    @Volatile private var oynatmaDurumu: String? = null
    @Volatile internal var aktifMenuMedya: Api.Medya? = null

    @Volatile private var oynatilanAd: String? = null

    @Volatile internal var yedekOynatiyor = false

    @Volatile private var atlamaPayiMs = 0
    @Volatile internal var acilmaPayiMs = 0
    @Volatile private var atlamaOlcumuBekliyor = false
    private var sonAtlamaMs = 0L
    // Video duvarı modunda senkron eşikleri daha sıkıdır (bkz. senkronDuzelt).
    @Volatile private var videoDuvari = false

    // Tek işçi medyayı sırayla indirir.
    private val indirmeHavuz: ExecutorService = Executors.newSingleThreadExecutor()
    private val hizliHavuz: ExecutorService = Executors.newSingleThreadExecutor()
    // Aynı dosyanın iki kez indirilmesini önler (anahtar: önbellek dosya adı).
    private val indirmeKuyrugu: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val gorselSuresiDoldu = Runnable { siradakiniOynat() }
    internal lateinit var menuKatmani: MenuKatmani
    @Volatile private var webAcJeton = 0

    private lateinit var onbellek: MedyaOnbellek
    private lateinit var videoA: AkisVideo
    private lateinit var videoB: AkisVideo
    internal lateinit var resimGorunum: ImageView
    internal lateinit var webGorunum: WebView
    internal lateinit var bosKatman: View
    private lateinit var bosBaslik: TextView
    private lateinit var bosAciklama: TextView
    @Volatile private var sunumAktif = false
    @Volatile private var erkenGecis = false

    /**
     * Oynayan videoyu hedef konuma yaklaştırır: büyük sapmada atlar, küçük sapmada hızı
     * hafifçe değiştirir. Açılış ve atlama gecikmeleri ölçülerek paylara yansıtılır.
     */
    internal fun senkronDuzelt(hedef: Konum, ilkKare: Boolean) {
        try {
            val v = aktifVideo
            if (v == null || !v.oynuyorMu()) return
            val beklenenMs = (hedef.ofset * 1000).toInt()
            val farkMs = v.konumMs() - beklenenMs
            val sapmaMs = abs(farkMs)
            if (ilkKare) {
                if (sapmaMs < 4000) {
                    // First-frame lag trains the open allowance: 70% of the offset is subtracted,
                    // kept in 0..3000 ms. Example: allowance 500, video 200 ms behind (fark -200)
                    // gives 500 + 140 = 640.
                    acilmaPayiMs = (acilmaPayiMs - farkMs * 7 / 10).coerceIn(0, 3000)
                }
            } else if (atlamaOlcumuBekliyor) {
                atlamaOlcumuBekliyor = false
                if (sapmaMs < 3000) {
                    // Measured only on the call after a seek. 60% of the remaining offset corrects
                    // the seek allowance, kept in 0..1500 ms. Offsets of 3000 ms or more are
                    // ignored as outliers.
                    atlamaPayiMs = (atlamaPayiMs - farkMs * 6 / 10).coerceIn(0, 1500)
                }
            }
            val simdiMs = SystemClock.elapsedRealtime()
            val atlamaEsigi = if (videoDuvari) {
                if (ilkKare) 150 else 400
            } else if (ilkKare) {
                300
            } else {
                700
            }
            // Outside wall mode, later seeks are limited to one per 4 s so repeated seeks cannot
            // stall playback. The first frame and wall mode always allow a seek.
            val atlamaSerbest = videoDuvari || ilkKare || simdiMs - sonAtlamaMs > 4000L
            if (sapmaMs > atlamaEsigi && atlamaSerbest) {
                sonAtlamaMs = simdiMs
                v.hizAyarla(1.0f)
                // Aim past the target by the learned seek lag so the player lands on time. Speed
                // is reset first so an earlier nudge does not carry over.
                v.konumaGit(atlamaPayiMs + beklenenMs)
                atlamaOlcumuBekliyor = true
            } else if (sapmaMs > 40) {
                v.hizAyarla(
                    if (videoDuvari) {
                        if (farkMs > 0) 0.98f else 1.02f
                    } else {
                        if (farkMs > 0) 0.97f else 1.03f
                    }
                )
            } else {
                v.hizAyarla(1.0f)
            }
        } catch (h: Exception) {
            // A failing player only logs, so the sync loop keeps going.
            Log.w("DORTENIA", "surukleme duzeltilemedi", h)
        }
    }

    private fun kapakGoster(m: Api.Medya) {
        if (m.kapak.isBlank()) return
        // A token for this request. kapakGizle bumps the counter so a late decode is dropped.
        val sira = kapakSayac
        // Covers load on their own worker so they never wait behind a long media download.
        hizliHavuz.execute {
            val f = onbellek.kapakHazirla(m) ?: return@execute
            val bm = olcekliResimAc(f, 1)
            if (bm != null) {
                anaThread.post {
                    // Bu arada kapak gizlendiyse eski görseli gösterme.
                    if (sira != kapakSayac) return@post
                    kapakGorunum.scaleType = ImageView.ScaleType.CENTER_CROP
                    kapakGorunum.setImageBitmap(bm)
                    kapakGorunum.visibility = View.VISIBLE
                    if (oynatmaDurumu == "active") {
                        bosKatman.visibility = View.GONE
                    }
                }
            }
        }
    }

    internal fun kapakGizle() {
        kapakSayac++
        kapakGorunum.visibility = View.GONE
        kapakGorunum.setImageDrawable(null)
    }

    internal fun sonrakiniHazirla() {
        // With fewer than two items the next item is the current one.
        if (akis.size < 2) return
        val sonraki = akis[(indeks + 1) % akis.size]
        if (onbellek.hazirMi(sonraki)) return
        indirmeIste(sonraki)
    }

    private fun indirmeIste(m: Api.Medya) {
        if (m.harici || onbellek.hazirMi(m)) return
        val anahtar = onbellek.dosya(m).name
        // add returns false when the same file is already queued or downloading.
        if (!indirmeKuyrugu.add(anahtar)) return
        indirmeHavuz.execute {
            try {
                onbellek.hazirla(m) { ilerleme -> durumGoster("${m.ad} $ilerleme") }
            } catch (h: Exception) {
                Log.w("DORTENIA", "indirme basarisiz: " + m.ad, h)
            } finally {
                durumGoster("")
                indirmeKuyrugu.remove(anahtar)
            }
        }
    }

    /** Başlangıçtan sonra önbellekte hazır olan ilk medyanın sırasını, yoksa -1 döndürür. */
    private fun hazirYedekBul(baslangic: Int): Int {
        val liste = akis
        if (liste.size < 2) return -1
        // An out-of-range start is treated as 0.
        val bas = if (baslangic >= 0 && baslangic < liste.size) baslangic else 0
        // Starts at 1, so the start item itself is never returned. Example: size 5, start 3 checks
        // 4, 0, 1, 2.
        for (k in 1 until liste.size) {
            val i = (bas + k) % liste.size
            if (onbellek.hazirMi(liste[i])) return i
        }
        return -1
    }

    private fun hazirlaniyorGoster() {
        if (oynatmaDurumu != "active" || sunumAktif) return
        bosBaslik.setText(R.string.icerik_hazirlaniyor)
        bosAciklama.setText(R.string.icerik_hazirlaniyor_aciklama)
        findViewById<View>(R.id.yuklemeDonen).visibility = View.VISIBLE
        bosKatman.visibility = View.VISIBLE
    }

    private fun ekranDolu(): Boolean {
        if (webGorunum.visibility == View.VISIBLE) return true
        if (resimGorunum.visibility == View.VISIBLE) return true
        val v = aktifVideo
        return v != null && v.visibility == View.VISIBLE
    }

    private fun katmanGoster(video: Boolean) {
        webAcJeton = 0
        webGorunum.alpha = 1.0f
        webGorunum.visibility = View.GONE
        if (!video) {
            resimGorunum.visibility = View.VISIBLE
            videoA.visibility = View.GONE
            videoB.visibility = View.GONE
            aktifVideo?.birak()
            aktifVideo = null
        }
    }

    private fun durdur() {
        kapakIstendi = false
        kapakGizle()
        try {
            videoA.birak()
            videoB.birak()
        } catch (h: Exception) {
            Log.w("DORTENIA", "durdurma hatasi", h)
        }
        videoA.visibility = View.GONE
        videoB.visibility = View.GONE
        aktifVideo = null
        aktifMenuMedya = null
        menuKatmani.medyayiAyarla(null)
        resimGorunum.visibility = View.GONE
        resimGorunum.setImageDrawable(null)
        webGorunum.stopLoading()
        webGorunum.loadUrl("about:blank")
        webGorunum.visibility = View.GONE
        // Stops a pending image timeout from restarting playback after a stop.
        anaThread.removeCallbacks(gorselSuresiDoldu)
    }

    internal fun siradakiniOynat() {
        if (sunumAktif) return
        if (oynatmaDurumu != "active") return
        if (akis.isEmpty()) {
            bosKatman.visibility = View.VISIBLE
            return
        }
        // Each call takes a new token, so posts and retries from older calls stop once a newer
        // call has run.
        jeton++
        val buJeton = jeton
        anaThread.removeCallbacks(gorselSuresiDoldu)
        val ileri = ileriPay()
        // Senkron konumu ileri payı kadar öne alınır; kalan süreye pay geri eklenir.
        val hedef = senkronKonum(ileri)?.let { Konum(it.indeks, it.ofset, it.kalan + ileri / 1000.0) }
        erkenGecis = ileri > 0L
        val baslangicOfseti = hedef?.ofset ?: 0.0
        // With no sync target, advance one step with wrap. Example: size 4, index 3 gives 0.
        indeks = hedef?.indeks ?: ((indeks + 1) % akis.size)
        val m = akis[indeks]
        oynatilanAd = m.ad
        if (m.harici) {
            hariciGoster(m, buJeton, baslangicOfseti, hedef?.kalan)
            return
        }
        val dosya = onbellek.dosya(m)
        if (!onbellek.hazirMi(m)) {
            indirmeIste(m)
            // İndirme sürerken hazır başka bir medya varsa onu oynat.
            val yedek = hazirYedekBul(indeks)
            val y = if (yedek >= 0) akis.getOrNull(yedek) else null
            if (y != null) {
                indeks = yedek
                oynatilanAd = y.ad
                yedekOynatiyor = true
                if (y.harici) {
                    // A fallback plays from the start with no remaining time, since the sync
                    // offset belongs to the original item.
                    hariciGoster(y, buJeton, 0.0, null)
                } else if (y.video) {
                    videoOynat(y, onbellek.dosya(y).absolutePath, buJeton, 0.0, null)
                } else {
                    gorselGoster(y, onbellek.dosya(y), true, buJeton, null)
                }
                return
            }
            anaThread.post {
                // Cover or "preparing" text only shows if nothing is on screen yet.
                if (buJeton == jeton && !ekranDolu()) {
                    if (m.kapak.isNotBlank() && onbellek.kapakHazirMi(m)) {
                        kapakGoster(m)
                    } else {
                        hazirlaniyorGoster()
                    }
                }
            }
            // Retry every 1.5 s until the item is ready or a newer call takes over.
            anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, 1500L)
            return
        }
        yedekOynatiyor = false
        if (m.video) {
            videoOynat(m, dosya.absolutePath, buJeton, baslangicOfseti, hedef?.kalan)
        } else {
            gorselGoster(m, dosya, true, buJeton, hedef?.kalan)
        }
    }

    /** YouTube bağlantısını sessiz, otomatik başlayan gömülü oynatıcı adresine çevirir. */
    private fun youtubeEmbed(url: String, baslangicSaniye: Int): String {
        val uri = Uri.parse(url)
        // youtu.be links carry the id in the path. Other links carry it in the v parameter.
        var id = if ((uri.host ?: "").contains("youtu.be")) {
            uri.lastPathSegment ?: ""
        } else {
            uri.getQueryParameter("v") ?: ""
        }
        // Fallback for embed, shorts and live paths, where the id is the second segment.
        if (id.isBlank() && uri.pathSegments.size >= 2 &&
            listOf("embed", "shorts", "live").contains(uri.pathSegments[0])
        ) {
            id = uri.pathSegments[1]
        }
        // Keeps only characters valid in an id, so nothing else reaches the URL.
        val temizId = Regex("[^A-Za-z0-9_-]").replace(id, "")
        // No usable id: the original URL is loaded unchanged.
        return if (temizId.isBlank()) {
            url
        } else {
            "https://www.youtube.com/embed/" + temizId +
                "?autoplay=1&mute=1&controls=0&playsinline=1&rel=0&start=" + baslangicSaniye.coerceAtLeast(0)
        }
    }
}
