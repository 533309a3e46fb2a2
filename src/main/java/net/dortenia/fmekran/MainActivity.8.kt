package net.dortenia.fmekran

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

// This file shows part 8 of 9 of the MainActivity class. This part handles showing web pages,
// video and image media, their cover frames, the queue steps and the presentation state.
// Members declared in other parts that this part uses:
//   private fun getTasarimOnbellek(): TasarimOnbellek
//   private fun agVarMi(): Boolean
//   private fun gecisBekle(kalanSn: Double, enAz: Long): Long
//   private fun kapakGoster(m: Api.Medya)
//   internal fun kapakGizle()
//   internal fun sonrakiniHazirla()
//   private fun katmanGoster(video: Boolean)
//   internal fun siradakiniOynat()
//   private fun youtubeEmbed(url: String, baslangicSaniye: Int): String
//   private fun sunumBaslat()
//   private fun sunumBitir()
class MainActivity : Activity() {

    // Durum
    @Volatile internal var senkron = false
    private val hizliHavuz: ExecutorService = Executors.newFixedThreadPool(3)
    internal val anaThread = Handler(Looper.getMainLooper())

    @Volatile internal var akis: List<Api.Medya> = emptyList()
    @Volatile internal var jeton = 0

    internal var aktifVideo: AkisVideo? = null  // şu an görünen video katmanı
    private lateinit var videoA: AkisVideo
    private lateinit var videoB: AkisVideo
    internal lateinit var resimGorunum: ImageView
    private lateinit var kapakGorunum: ImageView
    @Volatile private var kapakSayac = 0
    internal lateinit var bosKatman: View
    internal lateinit var menuKatmani: MenuKatmani
    private lateinit var onbellek: MedyaOnbellek

    internal lateinit var webGorunum: WebView
    @Volatile private var aktifWebMedya: Api.Medya? = null
    @Volatile private var webKopyaAcik = false  // önbellekteki kopya açık
    @Volatile private var webAcJeton = 0  // öne alınmayı bekleyen web açılışının jetonu

    @Volatile private var goruntuModu: String? = null  // doldur | esnet | sigdir
    @Volatile private var duvarSutun = 0
    @Volatile private var videoDuvari = false
    @Volatile private var tekEkranSahnesiDonuk = false
    @Volatile private var erkenGecis = false
    // Açılış payları (ms)
    @Volatile internal var acilmaPayiMs = 0
    @Volatile private var gorselPayiMs = 0

    // Görsel zamanlayıcısı: görselin gösterim süresi dolunca sıradakine geç.
    private val gorselSuresiDoldu = Runnable {
        siradakiniOynat()
    }

    // Sunum dosyalarının klasörü.
    private val sunumKlasoru: File by lazy {
        File(getExternalFilesDir(null), "PainterX").also { it.mkdirs() }
    }

    @Volatile private var eslesmeAktif = false  // false iken sunum işaretleri yok sayılır
    @Volatile private var sunumAktif = false

    // Şu an gösterilen medya ve gösterime başlama anı (menü için).
    @Volatile internal var aktifMenuMedya: Api.Medya? = null
    @Volatile internal var aktifOgeBaslangicMs = 0L

    // Önbellekteki kopyayı sunucu kökünü temel alarak WebView'da aç.
    private fun kopyaAc(m: Api.Medya, html: String) {
        webKopyaAcik = true
        // If the marker is absent, substringBefore returns the whole URL, so the base becomes the
        // URL plus "/".
        val kok = m.url.substringBefore("/tasarim-goster.php") + "/"
        webGorunum.stopLoading()
        webGorunum.loadDataWithBaseURL(kok, html, "text/html", "UTF-8", null)
    }

    private fun webiOneAl(buJeton: Int) {
        // Both checks must pass. A newer item changes the token, and a page already brought
        // forward resets the pending token to 0, so the 6 s fallback becomes a no-op.
        if (buJeton != jeton || webAcJeton != buJeton) return
        webAcJeton = 0
        webGorunum.alpha = 1f
        // Release errors are swallowed so the remaining layers still get hidden.
        try { videoA.birak(); videoB.birak() } catch (_: Exception) {}
        videoA.visibility = View.GONE; videoB.visibility = View.GONE
        resimGorunum.visibility = View.GONE
        resimGorunum.setImageDrawable(null)
        kapakGizle()
        bosKatman.visibility = View.GONE
    }

    // Web öğesi: yeni sekme yerine uygulama içinde (WebView) göster.
    private fun hariciGoster(m: Api.Medya, buJeton: Int, baslangicOfseti: Double, senkronKalan: Double?) {
        anaThread.post {
            if (buJeton != jeton) return@post
            menuKatmani.medyayiAyarla(null)  // harici (web/yt) içerikte başlatan yok
            // Sayfa açılana dek görünmez tut; 6 sn sonra yine de öne al (yedek).
            webGorunum.alpha = 0f
            webGorunum.visibility = View.VISIBLE
            webAcJeton = buJeton
            anaThread.postDelayed({ webiOneAl(buJeton) }, 6000)
            aktifWebMedya = m
            webKopyaAcik = false
            // Çevrimdışıysak ve önbellekte kopya varsa onu aç.
            val kopya = if (m.cevrimdisiUrl.isNotBlank() && !agVarMi()) getTasarimOnbellek().oku(m) else null
            if (kopya != null) {
                kopyaAc(m, kopya)
            } else {
                // The start offset is truncated to whole seconds.
                val hedef = if (m.tur == "youtube") youtubeEmbed(m.url, baslangicOfseti.toInt()) else m.url
                webGorunum.loadUrl(hedef)
                // Çevrimdışı kullanım için kopyayı arkada tazele.
                if (m.cevrimdisiUrl.isNotBlank()) getTasarimOnbellek().arkadaTazele(m)
            }
            aktifVideo = null
            aktifMenuMedya = null
            // In sync the wait comes from the remaining time with a 500 ms minimum. Otherwise the
            // page stays at least 5 s.
            val bekle = senkronKalan?.let { gecisBekle(it, 500) } ?: (max(5, m.gosterimSaniye) * 1000L)
            anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, bekle)
        }
    }

    private fun videoOynat(m: Api.Medya, kaynak: String, buJeton: Int, baslangicOfseti: Double = 0.0, senkronKalan: Double? = null) {
        // A single item outside sync plays alone; its end callback and duration timer never
        // advance the queue.
        val tekOge = akis.size == 1 && !senkron
        // Video her zaman A katmanında oynar; B boşaltılır.
        val yeniKatman = videoA

        // Mevcut videonun son karesini kapağa al ki geçişte boşluk görünmesin.
        sonKareyiTut()

        // Sahnede tek bir video yaşar: yeni katman dışındaki video bırakılır.
        videoB.birak(); videoB.visibility = View.GONE
        // Identity comparison, so only a different layer object is released.
        aktifVideo?.let { if (it !== yeniKatman) it.birak() }
        yeniKatman.visibility = View.VISIBLE
        aktifVideo = yeniKatman
        // Kapak zaten açıksa (ardışık video) onun yerinde üstüne oynat (geçişsiz); görsel→video geçişinde aç.
        if (kapakGorunum.visibility != View.VISIBLE) kapakGoster(m)

        // The 8 s watchdog reads this flag, which is set only by the first-frame callback of the
        // same token.
        var ilkKareGeldi = false
        // A frozen single-screen scene forces stretch unless a video wall is active.
        yeniKatman.mod = if (tekEkranSahnesiDonuk && !videoDuvari) AkisVideo.Mod.ESNET else videoModu()
        // İlk kare gelince kapağı kaldır ve video katmanını göster.
        yeniKatman.ilkKare = {
            if (buJeton == jeton) {
                ilkKareGeldi = true
                aktifMenuMedya = m
                aktifOgeBaslangicMs = SystemClock.elapsedRealtime()
                menuKatmani.medyayiAyarla(m)
                kapakGizle()
                katmanGoster(true)
                bosKatman.visibility = View.GONE
                anaThread.postDelayed({ sonrakiniHazirla() }, 600)
            }
        }
        yeniKatman.bitti = {
            if (buJeton == jeton && !tekOge) siradakiniOynat()
        }
        // Oynatma hatasında katmanı bırakıp sıradakine geç.
        yeniKatman.hata = { h ->
            if (buJeton == jeton) {
                Log.w("DORTENIA", "video oynatilamadi: ${m.ad} ($h)")
                yeniKatman.birak()
                siradakiniOynat()
            }
        }
        // Senkronda kalan süre açılış payına yetiyorsa başlangıcı o kadar ileri al.
        val payMs = if (!erkenGecis && senkronKalan != null && senkronKalan * 1000 > acilmaPayiMs + 500) acilmaPayiMs else 0
        yeniKatman.oynat(kaynak, (baslangicOfseti * 1000).toInt() + payMs, tekOge)
        // İlk kare 8 sn içinde gelmezse sahne kilitlenmesin: sıradakine geç.
        anaThread.postDelayed({
            if (buJeton == jeton && !ilkKareGeldi) {
                Log.w("DORTENIA", "8 saniyede ilk video karesi gelmedi: ${m.ad}")
                yeniKatman.birak()
                siradakiniOynat()
            }
        }, 8000)
        if (senkronKalan != null) anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, gecisBekle(senkronKalan, 200))
        else if (!tekOge && m.sureSaniye > 0) anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, ((m.sureSaniye + 3) * 1000).toLong())
    }

    // Görünen videonun o anki karesini yarı çözünürlükte kapak olarak tut.
    private fun sonKareyiTut() {
        val v = aktifVideo ?: return
        if (v.visibility != View.VISIBLE) return
        try {
            val tv = v.videoSurfaceView as? TextureView ?: return
            if (!tv.isAvailable || tv.width <= 0 || tv.height <= 0) return
            // The frame is captured at half size, with max(1, …) keeping each dimension at least 1
            // px.
            val bm = tv.getBitmap(max(1, tv.width / 2), max(1, tv.height / 2)) ?: return
            kapakSayac++
            kapakGorunum.scaleType = ImageView.ScaleType.FIT_XY
            kapakGorunum.setImageBitmap(bm)
            kapakGorunum.visibility = View.VISIBLE
        } catch (h: Throwable) {
            Log.w("DORTENIA", "son kare alinamadi", h)
        }
    }

    private fun videoModu(): AkisVideo.Mod = when (goruntuModu) {
        "sigdir" -> AkisVideo.Mod.SIGDIR
        "esnet" -> AkisVideo.Mod.ESNET
        else -> AkisVideo.Mod.DOLDUR
    }

    // Resmi profilin sütun sayısına göre ölçekle: önce yalnız sınırlar okunur, sonra
    // örneklemeli çözülür (inSampleSize). Hedef uzun kenar sütun×ekran (ekran en az 1280),
    // en fazla 4096.
    private fun olcekliResimAc(f: File, sutun: Int): Bitmap? {
        return try {
            val sinir = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, sinir)
            val dogal = maxOf(sinir.outWidth, sinir.outHeight)
            // A failed bounds read leaves the dimensions non-positive, so this returns null
            // without attempting the full decode.
            if (dogal <= 0) return null
            val dm = resources.displayMetrics
            val duyarga = maxOf(dm.widthPixels, dm.heightPixels, 1280)         // hiç 1280'in altına
            // The column count is clamped to 1..5, so a column count of 0 still scales for one
            // screen. For a 1920 screen and 3 columns, 5760 is capped to 4096.
            val hedef = (duyarga * sutun.coerceIn(1, 5)).coerceAtMost(4096)    // sütun×duyarga
            var ornek = 1
            // Halve the sample size while the decoded long edge would exceed 4096, or while
            // halving again still stays at or above the target. For a long edge of 8000 and a
            // target of 1920: 1 → 2 (8000 > 4096) → 4 (4000 ≥ 1920), then stop at 4, giving a 2000
            // px edge.
            while (dogal / ornek > 4096 || dogal / (ornek * 2) >= hedef) ornek *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = ornek })
        } catch (h: Throwable) {
            Log.w("DORTENIA", "gorsel acilamadi: ${f.name} (${h.javaClass.simpleName})")
            null
        }
    }

    private fun gorselGoster(m: Api.Medya, dosya: File, hazir: Boolean, buJeton: Int, senkronKalan: Double? = null) {
        val istekAni = SystemClock.elapsedRealtime()
        hizliHavuz.execute {
            // A failed download is only logged, and decoding is still attempted on the file as it
            // is.
            if (!hazir) try { onbellek.hazirla(m) } catch (h: Exception) { Log.w("DORTENIA", "gorsel indirilemedi: ${m.ad}", h) }
            val bitmap = olcekliResimAc(dosya, duvarSutun)
            anaThread.post {
                if (buJeton != jeton) return@post
                if (bitmap == null) {
                    dosya.delete()
                    // A file that will not decode is deleted, and the queue advances after 1.2 s.
                    anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, 1200)
                    return@post
                }
                resimGorunum.setImageBitmap(bitmap)
                // Menüye gösterilen öğeyi bildir.
                aktifMenuMedya = m
                aktifOgeBaslangicMs = SystemClock.elapsedRealtime()
                menuKatmani.medyayiAyarla(m)
                kapakGizle()             // video kapağı varsa sön ki görsel görünsün
                katmanGoster(false)      // görsel görünür
                bosKatman.visibility = View.GONE
                anaThread.postDelayed({ sonrakiniHazirla() }, 600)
                // Çözme süresi: görsel payının ortalamasına katılır ve senkron beklemeden düşülür.
                val cozulme = SystemClock.elapsedRealtime() - istekAni
                // This is a running average that halves the old value. With a margin of 400 and a
                // 1000 ms decode, the result is 700. The 2000 ms clamp bounds the effect of one
                // slow decode.
                gorselPayiMs = (gorselPayiMs + cozulme.toInt().coerceIn(0, 2000)) / 2
                // Decode time is subtracted from the sync remainder so the switch stays on
                // schedule.
                val bekle = senkronKalan?.let { gecisBekle(it - cozulme / 1000.0, 200) } ?: (max(1, m.gosterimSaniye) * 1000L)
                // A single image outside sync gets no timer and stays on screen.
                if (akis.size > 1 || senkron) anaThread.postDelayed(gorselSuresiDoldu, bekle)
            }
        }
    }

    private fun sunumIsaretiUygula(isaret: String) {
        // Presentation markers are ignored until pairing is active.
        if (!eslesmeAktif) return  // eşleşme yokken sunum işaretleri yok sayılır
        if (isaret.isNotBlank() && !sunumAktif) sunumBaslat()
        else if (isaret.isBlank() && sunumAktif) sunumBitir()
    }

}
