/*
 * Runs a full-screen signage player: it shows a pairing code and QR until the device is paired,
 * then loads a broadcast list, fills a media cache and plays videos, images and web pages in turn.
 * Self-rescheduling Runnables on the main-looper Handler poll pairing, heartbeat, revision,
 * presentation state, clock offset, screenshots and updates; they hand network work to executor
 * pools and post results back to the main thread. The counter jeton tags each playback step, so
 * timers, decodes and player callbacks from an older step are dropped once a newer step has
 * started. In synchronised mode the item and its offset come from server time, capa and
 * donguSaniye rather than from the previous index. While a live presentation is active it covers
 * normal playback, and normal playback resumes from the stored playback state when it ends.
 */
package net.dortenia.fmekran

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

class MainActivity : Activity() {

    /**
     * All intervals are in milliseconds and go to Handler.postDelayed; only NABIZ_ARALIK and
     * REVIZYON_ARALIK are stretched by agAraligi after repeated network failures.
     */
    private companion object {
        const val ETIKET = "DORTENIA"
        const val ESLESME_ARALIK = 5_000L
        const val NABIZ_ARALIK = 10_000L
        const val EKRAN_GORUNTUSU_ARALIK = 5 * 60_000L      // 5 dk
        const val REVIZYON_ARALIK = 15_000L
        const val SURUKLENME_ARALIK = 30_000L
        const val HATA_BEKLEME = 4_000L
        const val SAAT_TAZELE_ARALIK = 3_600_000L   // 1 saat
        const val SAAT_TAZELE_SENKRON = 600_000L    // 10 dk
        const val GUNCELLEME_ARALIK = 60 * 60_000L          // 1 saat
    }

    // ---- iş havuzları ----
    /**
     * Single thread, so feed loads and update downloads run one after another.
     */
    // Tek işçi medyayı sırayla indirir.
    private val indirmeHavuz: ExecutorService = Executors.newSingleThreadExecutor()

    // Ağ çağrıları ana iş parçacığını bloklamasın diye ayrı havuzlarda yürür;
    // hepsi onDestroy'da shutdownNow ile kapatılır.
    private val hizliHavuz: ExecutorService = Executors.newCachedThreadPool()
    private val sunumSorguHavuz = Executors.newSingleThreadExecutor() // sunum komutu sorgusu
    /**
     * sunumOnYukle and the folder cleanup in sunumKapat both run on this single thread, so a
     * cleanup never interleaves with a prefetch. sunumGoster downloads on hizliHavuz instead,
     * which is why file access is also guarded by sunumKilit.
     */
    private val sunumIndirHavuz = Executors.newSingleThreadExecutor() // sunum dosyası indirme

    // ---- ekran durumu ----
    internal val anaThread = Handler(Looper.getMainLooper())
    private lateinit var kok: FrameLayout
    private lateinit var tekEkranSahnesi: FrameLayout
    /**
     * Set by tekEkranYonunuUygula when the stage is rotated. videoOynat then forces ESNET on the
     * new video unless the video wall is on.
     */
    @Volatile private var tekEkranSahnesiDonuk = false
    /**
     * videoA and videoB point at either the normal pair or the wall pair, and videoDuvariUygula
     * swaps them. Playback code must use videoA and videoB, and touch the four fixed views only
     * when all of them have to be reset.
     */
    private lateinit var videoA: AkisVideo
    private lateinit var videoB: AkisVideo
    private lateinit var normalVideoA: AkisVideo
    private lateinit var normalVideoB: AkisVideo
    private lateinit var duvarVideoA: AkisVideo
    private lateinit var duvarVideoB: AkisVideo
    internal var aktifVideo: AkisVideo? = null   // o an oynayan video
    internal lateinit var resimGorunum: ImageView
    private lateinit var kapakGorunum: ImageView
    /**
     * Generation counter for the cover image. kapakGizle and sonKareyiTut increment it, and
     * kapakGoster drops its decoded bitmap if the counter moved while it was decoding.
     */
    @Volatile private var kapakSayac = 0
    @Volatile internal var kapakIstendi = false
    private lateinit var sunumKatman: FrameLayout
    private lateinit var sunumResim: ImageView
    private lateinit var sunumYazi: TextView
    private lateinit var durumYazi: TextView
    private var sonDurumYazisi: String? = null
    private lateinit var ayarButonu: View
    private lateinit var eslesmeKatman: View
    private lateinit var eslesmeDurumYazi: TextView
    private lateinit var kodYazi: TextView
    private lateinit var cihazYazi: TextView
    internal lateinit var bosKatman: View
    private lateinit var bosBaslik: TextView
    private lateinit var bosAciklama: TextView
    internal lateinit var menuKatmani: MenuKatmani

    internal lateinit var webGorunum: WebView
    @Volatile private var aktifWebMedya: Api.Medya? = null
    @Volatile private var webKopyaAcik = false  // önbellekteki kopya açık
    /**
     * Zero means no reveal is pending. katmanGoster resets it, and webiOneAl acts only while it
     * still equals both its argument and jeton.
     */
    @Volatile private var webAcJeton = 0  // öne alınmayı bekleyen web açılışının jetonu

    // ---- QR açılış ekranı ----
    private lateinit var qrGorunum: ImageView

    /**
     * Lazy, so it is created on first use, when the activity already has a context.
     */
    private val tasarimOnbellek by lazy { TasarimOnbellek(this) }
    /**
     * Assigned in onCreate before any runnable that reads it is posted.
     */
    private lateinit var onbellek: MedyaOnbellek

    // Durum
    @Volatile internal var akis: List<Api.Medya> = emptyList()
    /**
     * Position in akis of the item shown. The value -1 makes the non-sync path start at item 0,
     * because siradakiniOynat advances with (indeks + 1) % size.
     */
    internal var indeks = -1
    /**
     * Playback generation. siradakiniOynat, sunumBaslat, sunumBitir and the stopped state
     * increment it. Every delayed or async continuation compares its captured copy with it before
     * acting.
     */
    @Volatile internal var jeton = 0
    /**
     * Counts consecutive network failures. A successful heartbeat or revision query sets it back
     * to 0.
     */
    @Volatile private var agHataSayisi = 0               // art arda ağ hatası
    /**
     * Together with revizyonSuruyor, this flag keeps at most one heartbeat and one revision
     * request in flight. compareAndSet claims it and the finally block releases it.
     */
    private val nabizSuruyor = AtomicBoolean(false)
    private val revizyonSuruyor = AtomicBoolean(false)
    @Volatile private var guncellemeCalisiyor = false
    /**
     * Backed by ConcurrentHashMap, so pool threads can add and remove keys without an outside
     * lock; adding a key already present returns false, and a null key throws.
     */
    // Aynı dosyanın iki kez indirilmesini önler (anahtar: önbellek dosya adı).
    private val indirmeKuyrugu: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var eslesmeAktif = false  // false iken sunum işaretleri yok sayılır
    /**
     * True while a cached fallback plays because the scheduled item is not downloaded yet. During
     * that time suruklenmeDuzelt waits for the sync target to be cached before switching.
     */
    @Volatile internal var yedekOynatiyor = false
    @Volatile internal var senkron = false
    // Son uygulanan yayin revizyonu.
    @Volatile private var revizyon = ""
    /**
     * Normalised by YonMotoru.normalize, then replaced by the computed command in
     * tekEkranYonunuUygula. The heartbeat reports it.
     */
    @Volatile private var yon: String = "otomatik"
    @Volatile private var goruntuModu: String = "doldur"  // doldur | esnet | sigdir
    /**
     * Last device command id handled in this activity instance. The id persisted in preferences
     * covers restarts.
     */
    @Volatile private var sonKomutId = 0
    // Video duvarı modunda senkron eşikleri daha sıkıdır (bkz. senkronDuzelt).
    @Volatile private var videoDuvari = false
    /**
     * While the wall is on, the column count is clamped to 2..5 and the position to
     * 0..duvarSutun-1. Otherwise they are 1 and 0.
     */
    @Volatile private var duvarSutun = 1
    @Volatile private var duvarKonum = 0
    /**
     * Offset that turns elapsedRealtime into wall-clock time. For example, a wall clock of
     * 1,000,000 ms with elapsedRealtime 400,000 ms gives an offset of 600,000.
     */
    // Sunucu saati ile cihazin elapsedRealtime saati arasindaki fark (ms).
    @Volatile private var saatFarki = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    /**
     * Becomes true after the first successful saatiHizala. yayiniYukle measures the offset when
     * sync turns on only while this is still false.
     */
    @Volatile private var saatOlculdu = false
    // Senkron dongunun baslangic ani (sunucu saati, ms).
    @Volatile private var capa = 0L                 // Duvar döngü çapası
    /**
     * Loop length in seconds. senkronKonum returns null when it is zero or negative.
     */
    @Volatile private var donguSaniye = 0.0
    /**
     * True when the current step was started early by ileriPay. videoOynat then skips adding
     * acilmaPayiMs to the start offset, so the lead is not applied twice.
     */
    @Volatile private var erkenGecis = false
    /**
     * Null until the first check, so the very first connected result also shows the connected
     * message.
     */
    private var sonAgDurumu: Boolean? = null
    private var baglandiMesajiAktif = false
    /**
     * Revision of the page whose decode is in flight. It stops each poll from requesting the same
     * page again, and it lets a newer request discard an older result.
     */
    private var sunumIstenenRev: Int = 0
    /**
     * Ensures the restart command calls recreate at most once.
     */
    @Volatile private var yenidenKuruluyor = false
    // Şu an gösterilen medya ve gösterime başlama anı (menü için).
    @Volatile internal var aktifMenuMedya: Api.Medya? = null   // oynatılan medyanın kaydı
    @Volatile internal var aktifOgeBaslangicMs = 0L   // oynayan öğenin başlangıç anı
    private val baslangic = System.currentTimeMillis()
    // Açılış payları (ms)
    // Siradaki oge icin gecisin ne kadar erken baslatilacagi (ms).
    @Volatile internal var acilmaPayiMs = 300
    /**
     * Running average kept by gorselGoster. For example, 150 ms with a 250 ms decode becomes (150
     * + 250) / 2 = 200.
     */
    @Volatile private var gorselPayiMs = 150
    /**
     * Added to the seek target whenever senkronDuzelt jumps. The next check corrects it from the
     * measured miss, within 0..1500.
     */
    @Volatile private var atlamaPayiMs = 150
    /**
     * atlamaOlcumuBekliyor tells the next regular check to measure how far the last seek missed.
     * sonAtlamaMs limits seeks to one per 4 s outside wall mode and first frames.
     */
    @Volatile private var atlamaOlcumuBekliyor = false
    private var sonAtlamaMs = 0L
    /**
     * Name of the item last chosen by siradakiniOynat. It is sent with each heartbeat.
     */
    @Volatile private var oynatilanAd = ""
    @Volatile private var islemDurumu = ""

    /**
     * Every 100 ms pushes elapsed seconds to the menu: the player position for video, or the time
     * since aktifOgeBaslangicMs for images, so 2,500 ms gives 2.5. It always reschedules, even
     * when nothing is shown.
     */
    private val menuZamaniIsi = object : Runnable {
        override fun run() {
            aktifMenuMedya?.let {
                val sn = if (it.video) (aktifVideo?.konumMs() ?: 0) / 1000.0
                         else (SystemClock.elapsedRealtime() - aktifOgeBaslangicMs).coerceAtLeast(0) / 1000.0
                menuKatmani.zamaniAyarla(sn)
            }
            anaThread.postDelayed(this, 100)
        }
    }

    /**
     * Queries pairing only while unpaired. The Runnable keeps rescheduling itself while paired, so
     * polling resumes as soon as eslesmeAktif turns false.
     */
    private val eslesmeIsi = object : Runnable {
        override fun run() {
            if (!eslesmeAktif) {
                hizliHavuz.execute {
                    try {
                        val durum = Api.eslesmeDurumu(this@MainActivity)
                        anaThread.post { eslesmeUygula(durum) }
                    }
                    // 404: ekran sunucudan silinmiş, sıfırla; geçici ağ hatasında kalsın.
                    catch (e: Exception) {
                        if ((e.message ?: "").contains("404")) sifirla()
                        else Log.w("DORTENIA", "eslesme sorgulanamadi", e)
                    }
                }
            }
            anaThread.postDelayed(this, ESLESME_ARALIK)
        }
    }

    private val revizyonIsi = object : Runnable {
        override fun run() {
            // If the previous request is still running, this tick only reschedules. A changed,
            // non-blank revision queues a full reload on indirmeHavuz; otherwise only orientation
            // and display mode are compared and applied on the main thread.
            if (!revizyonSuruyor.compareAndSet(false, true)) { anaThread.postDelayed(this, agAraligi(REVIZYON_ARALIK)); return }
            hizliHavuz.execute {
                try {
                    val d = Api.revizyon(this@MainActivity)
                    agHataSayisi = 0
                    when {
                        d.revizyon.isNotBlank() && d.revizyon != revizyon -> indirmeHavuz.execute { yayiniYukle(false) }
                        else -> anaThread.post {
                            if (d.yon != yon) yonUygula(d.yon)
                            if (d.mod != goruntuModu) moduUygula(d.mod)
                        }
                    }
                } catch (e: Exception) {
                    // Raising the count lengthens agAraligi. If nothing is playing yet,
                    // yayiniYukle is still tried on this pool thread, and its errors are
                    // swallowed.
                    agHataSayisi++
                    Log.w("DORTENIA", "revizyon sorgulanamadi: ${e.message}")
                    if (akis.isEmpty()) try { yayiniYukle(false) } catch (_: Exception) {}
                } finally { revizyonSuruyor.set(false) }
            }
            anaThread.postDelayed(this, agAraligi(REVIZYON_ARALIK))
        }
    }

    // Senkron yayında ekranın olması gereken konumdan kaymasını düzeltir: hedef başka öğedeyse
    // ona geçer, aynı öğedeyse konumu düzeltir.
    private val suruklenmeDuzelt = object : Runnable {
        override fun run() {
            // Skipped outside sync, with an empty list, or during a presentation. A position
            // correction runs only when no early switch is pending, that is when pay is 0.
            if (senkron && akis.isNotEmpty() && !sunumAktif) {
                val pay = ileriPay()   // tek okuma
                senkronKonum(pay)?.let { hedef ->
                    if (hedef.indeks != indeks) {
                        // yedek oynarken hedef hazır değilse BEKLE.
                        val liste = akis
                        val hazir = hedef.indeks in liste.indices && onbellek.hazirMi(liste[hedef.indeks])
                        if (!yedekOynatiyor || hazir) siradakiniOynat()
                    } else if (pay == 0L) senkronDuzelt(hedef, false)
                }
            }
            // Runs every second in sync or wall mode; otherwise it runs every SURUKLENME_ARALIK.
            anaThread.postDelayed(this, if (videoDuvari || senkron) 1_000 else SURUKLENME_ARALIK)
        }
    }

    // Uzun süren senkron yayında dijital saatin kayması birikir; periyodik hafif bir saat
    // hizalamasıyla süreklilik düzeltilir. Yalnız senkronken, arka planda.
    private val saatTazele = object : Runnable {
        override fun run() {
            if (senkron) hizliHavuz.execute { saatiHizala(5) }
            anaThread.postDelayed(this, if (senkron) SAAT_TAZELE_SENKRON else SAAT_TAZELE_ARALIK)
        }
    }

    // Gorsel gosterim suresi dolunca siradaki ogeye gec.
    // Görsel zamanlayıcısı: görselin gösterim süresi dolunca sıradakine geç.
    private val gorselSuresiDoldu = Runnable { siradakiniOynat() }

    // ---- Sunum (slayt gösterimi) durumu.
    @Volatile private var sunumAktif = false
    private var sunumId = ""
    private var sunumSayfalar: List<Api.Medya> = emptyList()
    @Volatile private var sunumGosterilenRev = 0
    @Volatile private var sunumSorguda = false
    private var sunumHataSayisi = 0   // ardışık ağ hatası — uzun kesintide sorguyu yavaşlat
    private val sunumKilit = Object()
    // Sunum dosyalarının klasörü.
    private val sunumKlasoru by lazy { File(filesDir, "sunum").apply { if (!exists()) mkdirs() } }

    // Sunum açıkken durumu periyodik olarak sorar; aynı anda yalnız bir sorgu sürer.
    private val sunumIsi = object : Runnable {
        override fun run() {
            // Returns without rescheduling once the presentation ends; sunumBaslat posts it again.
            if (!sunumAktif) return
            if (bosKatman.visibility == View.VISIBLE) bosKatman.visibility = View.GONE
            // sunumSorguda keeps a single query outstanding. The shown revision is read on the
            // main thread and passed to Api.sunum.
            if (!sunumSorguda) {
                sunumSorguda = true
                val gosterilen = sunumGosterilenRev
                // Sorgular tek iş parçacıklı ayrı bir havuzda sürer.
                try {
                    sunumSorguHavuz.execute {
                        // Hata null döner; bayrağı ana iş parçacığı indirir, döngü her durumda
                        // kendini yeniden planlar.
                        val s = try { Api.sunum(this@MainActivity, gosterilen) } catch (e: Exception) { null }
                        anaThread.post {
                            sunumSorguda = false
                            if (s == null) sunumHataSayisi++ else { sunumHataSayisi = 0; sunumUygula(s) }
                        }
                    }
                } catch (e: Exception) {   // havuz öldüyse (REJECTED) döngü donmasın
                    sunumSorguda = false
                }
            }
            // Sağlıklıyken 1 sn; art arda 5'ten fazla hatada 3 sn.
            anaThread.postDelayed(this, if (sunumHataSayisi > 5) 3_000 else 1_000)
        }
    }

    // ---- Nabız: sunucuya "yaşıyorum" + ekran boyutu; periyodik revizyon denetimi içeride.
    private val nabizIsi = object : Runnable {
        // Postpones the crash guard's watchdog on every tick. Window size and uptime in seconds
        // are read on the main thread before the request goes to the pool.
        override fun run() {
            CokmeKoruyucu.bekciyiErtele(this@MainActivity)
            baglantiDurumunuKontrolEt()
            val g = window.decorView.width
            val y = window.decorView.height
            val calisma = (System.currentTimeMillis() - baslangic) / 1000
            if (!nabizSuruyor.compareAndSet(false, true)) { anaThread.postDelayed(this, agAraligi(NABIZ_ARALIK)); return }
            hizliHavuz.execute {
                try {
                    // Bekleyen çökme raporu varsa nabızla birlikte gönderilir.
                    val rapor = CokmeKoruyucu.bekleyenRapor(this@MainActivity)
                    val c = Api.nabiz(this@MainActivity, yon, revizyon, oynatilanAd, g, y, calisma, onbellek.sonHizKbps,
                        rapor?.first ?: "", rapor?.second ?: 0L)
                    rapor?.let { CokmeKoruyucu.raporGonderildi(this@MainActivity, it.second) }
                    agHataSayisi = 0
                    anaThread.post {
                        // While paired, any pairing state other than "aktif" resets the screen. A
                        // newly active state hides the pairing overlay and stores the screen name
                        // if one is given.
                        if (c.eslesmeDurumu != "aktif" && eslesmeAktif) { sifirla(); return@post }
                        if (c.eslesmeDurumu == "aktif" && !eslesmeAktif) {
                            eslesmeAktif = true
                            eslesmeKatman.visibility = View.GONE
                            if (c.ekranAdi.isNotBlank()) Ayarlar.ekranAdiKaydet(this@MainActivity, c.ekranAdi)
                        }
                        // Yön nabızla da gelir.
                        if (c.yon.isNotBlank()) yonUygula(c.yon)
                        // Device commands and the presentation flag arrive with each heartbeat
                        // reply; both methods ignore repeats themselves.
                        cihazKomutuUygula(c.komutId, c.komut)
                        sunumIsaretiUygula(c.sunum)
                    }
                    // Nabız cevabındaki revizyon farklıysa yayını yeniden yükle.
                    if (c.revizyon.isNotBlank() && c.revizyon != revizyon)
                        indirmeHavuz.execute { yayiniYukle(false) }
                    // Yeni uygulama sürümü varsa güncellemeyi başlat.
                    if (c.apkSurumKodu > Ayarlar.surumKodu(this@MainActivity) && c.apkUrl.isNotBlank() && !guncellemeCalisiyor)
                        guncellemeBaslat(c.apkSurumKodu, c.apkUrl)
                } catch (e: Exception) {
                    // 404: ekran sunucudan silinmiş, bu ekranı sıfırla.
                    if ((e.message ?: "").contains("404")) sifirla() else {
                        agHataSayisi++
                        Log.w("DORTENIA", "nabiz gonderilemedi: ${e.message}")
                        if (akis.isEmpty()) try { yayiniYukle(false) } catch (_: Exception) {}
                    }
                } finally { nabizSuruyor.set(false) }
            }
            anaThread.postDelayed(this, agAraligi(NABIZ_ARALIK))
        }
    }

    // Periyodik ekran görüntüsü sunucuya gönderilir; düşük kalite, arka planda. Pencere henüz
    // ölçülmemişse atlanır.
    private val ekranGoruntusuIsi = object : Runnable {
        // Skipped until the decor view has a size. The RGB_565 bitmap is recycled by whichever
        // path ends last: the pool task after compressing at quality 60 and uploading, or the
        // failure paths directly.
        override fun run() {
            val w = window.decorView.width
            val h = window.decorView.height
            if (w > 0 && h > 0) {
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                fun gonder() {
                    hizliHavuz.execute {
                        // The same cache file name is reused for each upload and deleted
                        // afterwards.
                        val f = File(cacheDir, "fmekran-screen.jpg")
                        try {
                            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 60, it) }
                            Api.ekranGoruntusuGonder(this@MainActivity, f)
                        } catch (e: Exception) {
                            Log.w("DORTENIA", "ekran görüntüsü gönderilemedi", e)
                        } finally { f.delete(); bmp.recycle() }
                    }
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    // API 26+: pencereyi PixelCopy ile kopyala.
                    PixelCopy.request(window, bmp, { code ->
                        if (code == PixelCopy.SUCCESS) gonder() else bmp.recycle()
                    }, anaThread)
                } else {
                    // Eski sürümlerde pencereyi bitmap'e çiz.
                    try { window.decorView.draw(Canvas(bmp)); gonder() }
                    catch (e: Exception) { bmp.recycle() }
                }
            }
            anaThread.postDelayed(this, EKRAN_GORUNTUSU_ARALIK)
        }
    }

    // Uygulama güncellemesi: saatte bir, gerekiyorsa indir (ilerleme durumGoster ile gösterilir),
    // sonra kurulumu başlat. Tekillik guncellemeCalisiyor bayrağıyla.
    private val guncellemeIsi = object : Runnable {
        override fun run() {
            if (!guncellemeCalisiyor) indirmeHavuz.execute {
                guncellemeCalisiyor = true
                try {
                    val apk = Guncelleme.indirGerekiyorsa(this@MainActivity) { oran ->
                        durumGoster(getString(R.string.guncelleme_indiriliyor, oran))
                    }
                    durumGoster("")
                    if (apk != null) {
                        // Installation starts only when the version lookup returns a positive code
                        // for the downloaded package.
                        val hedef = Guncelleme.sunucudakiSurum(this@MainActivity)?.surumKodu ?: 0
                        if (hedef > 0) anaThread.post { Guncelleme.kurulumuBaslat(this@MainActivity, apk) }
                    }
                } catch (e: Exception) {
                    Log.w("DORTENIA", "guncelleme basarisiz", e)
                    durumGoster("")
                } finally { guncellemeCalisiyor = false }
            }
            anaThread.postDelayed(this, GUNCELLEME_ARALIK)
        }
    }

    // Ağ hataları arttıkça bekleme aralığını uzatır
    private fun agAraligi(temel: Long): Long = when {
        // With 3 to 5 consecutive failures, a 10,000 ms heartbeat becomes 30,000 ms; with 6 or
        // more it becomes 60,000 ms.
        agHataSayisi >= 6 -> 60000L
        agHataSayisi >= 3 -> 30000L
        else -> temel
    }

    /**
     * Views must be bound before any runnable is posted, because the runnables read the lateinit
     * fields. The tasks are staggered: menu time at once, heartbeat at 3 s, overlay prompt at 8 s,
     * revision at 15 s, update check at 30 s and screenshot at 1 min.
     */
    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        CokmeKoruyucu.kur(this)
        CokmeKoruyucu.bekciyiErtele(this)
        setContentView(R.layout.activity_main)
        kok = findViewById(R.id.kok)
        tekEkranSahnesi = findViewById(R.id.tekEkranSahnesi)
        normalVideoA = findViewById(R.id.videoA)
        normalVideoB = findViewById(R.id.videoB)
        duvarVideoA = findViewById(R.id.duvarVideoA)
        duvarVideoB = findViewById(R.id.duvarVideoB)
        // Starts with the normal video pair; videoDuvariUygula may switch to the wall pair later.
        videoA = normalVideoA
        videoB = normalVideoB
        resimGorunum = findViewById(R.id.resimGorunum)
        sunumKatman = findViewById(R.id.sunumKatman)
        sunumResim = findViewById(R.id.sunumResim)
        sunumYazi = findViewById(R.id.sunumYazi)
        kapakGorunum = findViewById(R.id.kapakGorunum)
        menuKatmani = findViewById(R.id.menuKatmani)
        webGorunum = findViewById(R.id.webGorunum)
        webGorunum.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView?, u: String?) {
                super.onPageFinished(v, u)
                // A pending web item is revealed 350 ms after the page finishes, giving it time to
                // render. The token check in webiOneAl drops reveals for items already replaced.
                val j = webAcJeton
                if (j != 0) anaThread.postDelayed({ webiOneAl(j) }, 350)
            }
            override fun onReceivedError(v: WebView?, istek: WebResourceRequest?, h: android.webkit.WebResourceError?) {
                super.onReceivedError(v, istek, h)
                // Only main-frame errors change playback; a failing sub-resource leaves the page
                // up.
                if (istek?.isForMainFrame != true) return
                val hata = "Web yayını açılamadı: ${h?.description ?: "bağlantı hatası"}"
                Log.w("DORTENIA", hata)
                // Ana sayfa açılamazsa varsa kayıtlı kopyayı göster, yoksa sıradakine geç
                val m = aktifWebMedya
                if (m != null && !webKopyaAcik) {
                    val kopya = tasarimOnbellek.oku(m)
                    if (kopya != null) {
                        anaThread.post {
                            // The copy is opened only if the same medium is still active and
                            // visible when the post runs.
                            if (aktifWebMedya === m && webGorunum.visibility == View.VISIBLE) {
                                kopyaAc(m, kopya)
                            }
                        }
                        return
                    }
                }
                anaThread.post {
                    if (webGorunum.visibility == View.VISIBLE) {
                        webGorunum.stopLoading()
                        webGorunum.visibility = View.GONE
                        siradakiniOynat()
                    }
                }
            }
        }
        webGorunum.webChromeClient = WebChromeClient()
        // Scripts, DOM storage and autoplay without a user gesture are enabled, so web items can
        // play unattended.
        webGorunum.settings.javaScriptEnabled = true
        webGorunum.settings.domStorageEnabled = true
        webGorunum.settings.mediaPlaybackRequiresUserGesture = false
        eslesmeKatman = findViewById(R.id.eslesmeKatman)
        kodYazi = findViewById(R.id.kodYazi)
        eslesmeDurumYazi = findViewById(R.id.eslesmeDurumYazi)
        cihazYazi = findViewById(R.id.cihazYazi)
        qrGorunum = findViewById(R.id.qrGorunum)
        bosKatman = findViewById(R.id.bosKatman)
        bosBaslik = findViewById(R.id.bosBaslik)
        bosAciklama = findViewById(R.id.bosAciklama)
        durumYazi = findViewById(R.id.durumYazi)
        ayarButonu = findViewById(R.id.ayarButonu)
        onbellek = MedyaOnbellek(this)

        // Yükleme logosu sürekli yanıp söner
        val kalp = findViewById<View>(R.id.yuklemeLogo)
        kalp.startAnimation(AlphaAnimation(0.45f, 1f).apply {
            duration = 900
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })

        // Keeps the display awake while the activity is in front.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tamEkran()
        cihazYazi.text = Ayarlar.cihazId(this)
        // On TV-like devices, the device id label also shows a remote-control hint.
        if (tvMi()) cihazYazi.text = Ayarlar.cihazId(this) + "\n" + getString(R.string.kumanda_ipucu)
        ayarButonu.setOnLongClickListener { ayarPenceresi(); true }
        // Starts pairing; on success, kodAlVeBasla also queues the first broadcast load.
        kodAlVeBasla()
        anaThread.postDelayed(nabizIsi, 3000)
        baglantiDurumunuKontrolEt()
        anaThread.postDelayed(guncellemeIsi, 30000)
        anaThread.postDelayed(suruklenmeDuzelt, SURUKLENME_ARALIK)
        anaThread.postDelayed(saatTazele, SAAT_TAZELE_SENKRON)
        anaThread.postDelayed(revizyonIsi, REVIZYON_ARALIK)
        anaThread.post(menuZamaniIsi)
        anaThread.postDelayed(ekranGoruntusuIsi, 60000)
        anaThread.postDelayed({ ustIzniOner() }, 8000)
    }

    // Fire TV, leanback ya da dokunmatik ekranı olmayan cihazlar TV sayılır
    private fun tvMi(): Boolean {
        val pm = packageManager
        return pm.hasSystemFeature("amazon.hardware.fire_tv") ||
            pm.hasSystemFeature("android.software.leanback") ||
            !pm.hasSystemFeature("android.hardware.touchscreen")
    }

    // Orta/Enter tuşu 3 sn basılı tutulunca ya da Menü/Ayarlar tuşu bırakılınca ayar penceresi açılır
    private var ortaAyarAcildi = false
    /**
     * Centre and Enter are always consumed. The first down event clears ortaAyarAcildi, and repeat
     * events measure how long the key has been held, so after 3,000 ms the dialog opens once per
     * press.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        return when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (e.action == KeyEvent.ACTION_DOWN) {
                    if (e.repeatCount == 0) ortaAyarAcildi = false
                    else if (!ortaAyarAcildi &&
                        e.eventTime - e.downTime >= 3000L) {
                        ortaAyarAcildi = true
                        ayarPenceresi()
                    }
                }
                true
            }
            // Acting only on ACTION_UP opens settings once per press.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> {
                if (e.action == KeyEvent.ACTION_UP) ayarPenceresi()
                true
            }
            else -> super.dispatchKeyEvent(e)
        }
    }

    /**
     * Restarts playback only when a list exists, no video is playing and no image is visible.
     */
    override fun onResume() {
        super.onResume()
        tamEkran()
        if (akis.isNotEmpty() && aktifVideo?.oynuyorMu() != true && resimGorunum.visibility != View.VISIBLE)
            siradakiniOynat()
    }

    // Diğer uygulamaların üstünde gösterme izni yoksa bir kez sorar
    private fun ustIzniOner() {
        // Runs only on API 29 or later without overlay permission. The flag is stored before the
        // dialog is built, so the question is asked at most once even if showing the dialog fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isFinishing) return
        if (Settings.canDrawOverlays(this)) return
        val tercih = getSharedPreferences("dortenia_173", 0)
        if (tercih.getBoolean("ust_izin_soruldu", false)) return
        tercih.edit().putBoolean("ust_izin_soruldu", true).apply()
        try {
            AlertDialog.Builder(this)
                .setTitle(R.string.ust_izin_basligi)
                .setMessage(R.string.ust_izin_mesaji)
                .setPositiveButton(R.string.ayarlari_ac) { _, _ -> ustIzinSayfasi() }
                .setNegativeButton(R.string.daha_sonra) { _, _ -> tamEkran() }
                .show()
        } catch (h: Exception) {
            Log.w("DORTENIA", "ust izin penceresi gosterilemedi", h)
        }
    }

    // İzin sayfasını sırayla dener; hiçbiri açılamazsa bilgi penceresi gösterir
    private fun ustIzinSayfasi() {
        // Tries the app-specific overlay page, then the general overlay page, then the app details
        // page. The first one that resolves is started.
        val adaylar = listOf(
            Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + packageName)),
            Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"),
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + packageName))
        )
        for (n in adaylar) try {
            n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (n.resolveActivity(packageManager) != null) { startActivity(n); return }
        } catch (h: Exception) {
            Log.w("DORTENIA", "izin sayfasi acilamadi: ${n.action}", h)
        }
        try {
            AlertDialog.Builder(this)
                .setMessage(R.string.ust_izin_yok)
                .setPositiveButton(android.R.string.ok) { _, _ -> tamEkran() }
                .show()
        } catch (_: Exception) {}
    }

    // ---- yaşam döngüsü ----
    override fun onDestroy() {
        // Removing every callback stops all periodic runnables and pending playback timers before
        // the views are released.
        anaThread.removeCallbacksAndMessages(null)
        // Bekçi yalnız gerçek kapanışta durdurulur; yapılandırma değişiminde çalışmaya devam eder.
        if (isFinishing && !isChangingConfigurations) CokmeKoruyucu.bekciyiKapat(this)
        try {
            listOf(normalVideoA, normalVideoB, duvarVideoA, duvarVideoB).forEach { v ->
                try { v.birak() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        try {
            webGorunum.stopLoading()
            // The page is blanked and the WebView is detached from its parent before destroy is
            // called.
            webGorunum.loadUrl("about:blank")
            (webGorunum.parent as? ViewGroup)?.removeView(webGorunum)
            webGorunum.destroy()
        } catch (_: Exception) {}
        try {
            // Görünümlerin tuttuğu bitmap'leri bırak.
            kapakGorunum.setImageDrawable(null)
            resimGorunum.setImageDrawable(null)
        } catch (_: Exception) {}
        // Bekleyen işleri iptal et, çalışan iş parçacıklarını kes.
        indirmeHavuz.shutdownNow()
        hizliHavuz.shutdownNow()
        sunumSorguHavuz.shutdownNow()
        sunumIndirHavuz.shutdownNow()
        try { sunumResim.setImageDrawable(null) } catch (_: Exception) {}
        super.onDestroy()
    }

    @Deprecated("geri tuşu devre dışı")
    override fun onBackPressed() {
        // kiosk: geri tuşu yok sayılır
    }

    /**
     * Sticky immersive flags hide the status and navigation bars. The method is called again after
     * dialogs and on resume, because the bars can return.
     */
    private fun tamEkran() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }

    /**
     * Callable from pool threads: it only stores the text and posts the refresh.
     */
    internal fun durumGoster(mesaj: String) {
        islemDurumu = mesaj
        durumYenile()
    }

    private fun durumYenile() {
        anaThread.post {
            // Priority is the offline text, then the temporary connected message, then the
            // operation status. The view changes only when the text differs, and it is hidden when
            // the text is blank.
            val baglantiYok = sonAgDurumu == false
            val yazi = when {
                baglantiYok -> getString(R.string.baglanti_yok_onbellek)
                baglandiMesajiAktif -> getString(R.string.internet_baglandi)
                else -> islemDurumu
            }
            if (yazi != sonDurumYazisi) {
                sonDurumYazisi = yazi
                durumYazi.text = yazi
                durumYazi.visibility = if (yazi.isBlank()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Each change to connected, including the first check, shows the connected message for 10 s.
     * The delayed clear runs only if the device is still connected by then.
     */
    private fun baglantiDurumunuKontrolEt() {
        val bagli = agVarMi()
        val onceki = sonAgDurumu
        sonAgDurumu = bagli
        if (bagli && onceki != true) {
            baglandiMesajiAktif = true
            durumYenile()
            anaThread.postDelayed({
                if (sonAgDurumu == true) {
                    baglandiMesajiAktif = false
                    durumYenile()
                }
            }, 10_000L)
        } else if (!bagli) {
            baglandiMesajiAktif = false
            durumYenile()
        }
    }

    private fun qrGoster(kod: String) {
        // Only six-character codes produce a QR; any other length hides it.
        if (kod.length != 6) {
            qrGorunum.visibility = View.GONE
            return
        }
        try {
            val cihaz = Ayarlar.cihazId(this)
            // The payload joins a fixed prefix, the code and the device id with '|'.
            val icerik = "DORTENIA|$kod|$cihaz"
            val matris = QRCodeWriter().encode(icerik, BarcodeFormat.QR_CODE, 512, 512)
            val piksel = IntArray(512 * 512)
            // BitMatrix is indexed [x, y]. Set modules become opaque black and others opaque
            // white, stored row by row at y * 512 + x.
            for (y in 0 until 512) for (x in 0 until 512) {
                piksel[y * 512 + x] = if (matris[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            val bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565)
            bmp.setPixels(piksel, 0, 512, 0, 0, 512, 512)
            qrGorunum.setImageBitmap(bmp)
            qrGorunum.visibility = View.VISIBLE
        } catch (h: Exception) {
            Log.w("DORTENIA", "QR olusturulamadi", h)
            qrGorunum.visibility = View.GONE
        }
    }

    /**
     * Uses the legacy activeNetworkInfo; if the query throws, the device is treated as online.
     */
    private fun agVarMi(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        ni != null && ni.isConnected
    } catch (_: Exception) {
        true
    }

    /**
     * Maps the mode string to both the video mode and the image scale type. Unknown values fall
     * back to fill and centre-crop, but goruntuModu keeps the string as given.
     */
    private fun moduUygula(yeni: String) {
        val m = when (yeni) {
            "sigdir" -> AkisVideo.Mod.SIGDIR
            "esnet" -> AkisVideo.Mod.ESNET
            else -> AkisVideo.Mod.DOLDUR
        }
        goruntuModu = yeni
        videoA.mod = m
        videoB.mod = m
        resimGorunum.scaleType = when (yeni) {
            "sigdir" -> ImageView.ScaleType.FIT_CENTER
            "esnet" -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Device-side cropping (wall on, not sliced) uses the wall pair and scales each layer by the
     * column count, then shifts it left by its column. For example, 3 columns, position 1 and
     * width 1,920 give scaleX 3 and translationX -1,920. A sliced feed keeps the normal pair
     * unscaled.
     */
    private fun videoDuvariUygula(acik: Boolean, sutun: Int, konum: Int, dilimli: Boolean = false) {
        val cihazdaKirp = acik && !dilimli
        val videoTabaka = if (cihazdaKirp) duvarVideoA else normalVideoA
        val videoArka = if (cihazdaKirp) duvarVideoB else normalVideoB
        // Switching pairs releases both current players and clears aktifVideo, so the next
        // siradakiniOynat starts on the new pair.
        if (videoA !== videoTabaka || videoB !== videoArka) {
            videoA.birak(); videoB.birak()
            videoA.visibility = View.GONE; videoB.visibility = View.GONE
            aktifVideo = null
            videoA = videoTabaka; videoB = videoArka
        }
        videoDuvari = acik
        duvarSutun = if (acik) sutun.coerceIn(2, 5) else 1
        duvarKonum = if (acik) konum.coerceIn(0, duvarSutun - 1) else 0

        // All four players are reset first, so the pair not in use is left unscaled and unshifted.
        listOf(normalVideoA, normalVideoB, duvarVideoA, duvarVideoB).forEach { v ->
            v.pivotX = 0f
            v.pivotY = 0f
            v.scaleX = 1f
            v.translationX = 0f
        }
        listOf(videoA, videoB, kapakGorunum).forEach { v ->
            v.pivotX = 0f
            v.pivotY = 0f
            v.scaleX = if (cihazdaKirp) duvarSutun.toFloat() else 1f
            v.translationX = if (cihazdaKirp) -duvarKonum * v.width.toFloat() else 0f
        }
        resimGorunum.pivotX = 0f
        resimGorunum.pivotY = 0f
        resimGorunum.scaleX = if (cihazdaKirp) duvarSutun.toFloat() else 1f
        resimGorunum.translationX = if (cihazdaKirp) -duvarKonum * resimGorunum.width.toFloat() else 0f
        // Duvar açıkken görüntü esnetilir; cihazda kırpmada resim ve kapak da esnetilerek
        // her cihaz kendi dilimini tam doldurur.
        moduUygula(
            when {
                acik -> "esnet"
                else -> goruntuModu
            }
        )
        if (cihazdaKirp) {
            resimGorunum.scaleType = ImageView.ScaleType.FIT_XY
            kapakGorunum.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            moduUygula(goruntuModu)
            kapakGorunum.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // Orientation is recomputed after layout, because it depends on the wall flag and the root
        // size.
        kok.post { tekEkranYonunuUygula() }
    }

    private fun yonUygula(yeni: String) {
        yon = YonMotoru.normalize(yeni)
        kok.post { tekEkranYonunuUygula() }
    }

    /**
     * Does nothing until the root is measured. When the stage must rotate, it is sized to the
     * computed stage dimensions, centred, rotated about its middle and its media stretched to fill
     * it. Otherwise the display mode is restored unless the wall is on.
     */
    private fun tekEkranYonunuUygula() {
        val ekranW = kok.width
        val ekranH = kok.height
        if (ekranW <= 0 || ekranH <= 0) return
        val sonuc = YonMotoru.hesapla(yon, ekranW, ekranH, videoDuvari)
        yon = sonuc.komut
        tekEkranSahnesiDonuk = sonuc.donmeli
        tekEkranSahnesi.layoutParams = (tekEkranSahnesi.layoutParams as FrameLayout.LayoutParams).apply {
            width = if (sonuc.donmeli) sonuc.sahneGenislik else FrameLayout.LayoutParams.MATCH_PARENT
            height = if (sonuc.donmeli) sonuc.sahneYukseklik else FrameLayout.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }
        tekEkranSahnesi.pivotX = sonuc.sahneGenislik / 2f
        tekEkranSahnesi.pivotY = sonuc.sahneYukseklik / 2f
        tekEkranSahnesi.rotation = sonuc.derece
        if (sonuc.donmeli) {
            normalVideoA.mod = AkisVideo.Mod.ESNET
            normalVideoB.mod = AkisVideo.Mod.ESNET
            resimGorunum.scaleType = ImageView.ScaleType.FIT_XY
            kapakGorunum.scaleType = ImageView.ScaleType.FIT_XY
        } else if (!videoDuvari) {
            moduUygula(goruntuModu)
            kapakGorunum.scaleType = when (goruntuModu) {
                "sigdir" -> ImageView.ScaleType.FIT_CENTER
                "esnet" -> ImageView.ScaleType.FIT_XY
                else -> ImageView.ScaleType.CENTER_CROP
            }
        }
    }

    /**
     * Can be called from pool threads. Api.jetonSil runs at once on the caller's thread, while the
     * UI reset is posted before kodAlVeBasla is even queued, so the reset lands before any new
     * pairing result.
     */
    private fun sifirla() {
        Api.jetonSil(this)
        anaThread.post {
            sunumKapat()
            durdur()
            akis = emptyList()
            revizyon = ""
            eslesmeAktif = false
            senkron = false
            oynatilanAd = ""
            indeks = -1
            yonUygula("otomatik")
            bosKatman.visibility = View.GONE
            eslesmeKatman.visibility = View.VISIBLE
            kodYazi.text = "------"
            qrGorunum.visibility = View.GONE
            eslesmeDurumYazi.text = getString(R.string.ekran_kaldirildi)
        }
        indirmeHavuz.execute { kodAlVeBasla() }
    }

    private fun cihazKomutuUygula(komutId: Int, komut: String) {
        // Ignores non-positive ids and the id already handled in this activity instance.
        if (komutId <= 0 || komutId == sonKomutId) return
        val tercih = getSharedPreferences("dortenia_173", MODE_PRIVATE)
        // A command already stored as run (e.g. before a restart) is only acknowledged again.
        if (komutId == tercih.getInt("son_komut", 0)) {
            sonKomutId = komutId
            indirmeHavuz.execute { try { Api.komutSonucu(this, komutId, true, "Komut uygulandı") } catch (e: Exception) {} }
            return
        }
        // The id is written with commit, synchronously, before the command runs. After recreate
        // the same id is then only acknowledged, not run again.
        tercih.edit().putInt("son_komut", komutId).commit()
        sonKomutId = komutId
        indirmeHavuz.execute {
            try {
                when (komut) {
                    "sync_now" -> {
                        Api.komutSonucu(this, komutId, true, "Yayın değişikliği alındı")
                    }
                    "clear_cache" -> {
                        // Clears the whole media cache and empties revizyon, so the following
                        // yayiniYukle(true) on this same thread treats everything as new.
                        onbellek.temizle(emptyList())
                        revizyon = ""
                        Api.komutSonucu(this, komutId, true, "Medya önbelleği temizlendi")
                        yayiniYukle(true)
                    }
                    "restart" -> {
                        Api.komutSonucu(this, komutId, true, "Uygulama yeniden başlatılıyor")
                        anaThread.post {
                            if (!isFinishing && !isDestroyed && !yenidenKuruluyor) {
                                yenidenKuruluyor = true
                                recreate()
                            }
                        }
                    }
                    else -> {
                        Api.komutSonucu(this, komutId, false, "Desteklenmeyen komut")
                    }
                }
            } catch (h: Exception) {
                Log.e("DORTENIA", "cihaz komutu uygulanamadı: $komut", h)
                try { Api.komutSonucu(this, komutId, false, h.message ?: "İşlem başarısız") } catch (e2: Exception) {}
                sonKomutId = 0
            }
        }
    }

    /**
     * Requests a code on hizliHavuz. On failure it retries after HATA_BEKLEME; if a saved
     * broadcast package exists, it also hides the pairing screen and queues yayiniYukle in the
     * meantime.
     */
    private fun kodAlVeBasla() {
        hizliHavuz.execute {
            try {
                val eslesme = Api.kodAl(this)
                anaThread.post { eslesmeUygula(eslesme) }
            } catch (h: Exception) {
                Log.w("DORTENIA", "kod alinamadi", h)
                val onbellekte = Ayarlar.yayinPaketiOku(this).isNotBlank()
                if (onbellekte) {
                    anaThread.post {
                        eslesmeKatman.visibility = View.GONE
                        durumGoster(getString(R.string.baglanti_yok_onbellek))
                    }
                    anaThread.postDelayed({ kodAlVeBasla() }, HATA_BEKLEME)
                    indirmeHavuz.execute { yayiniYukle(true) }
                } else {
                    anaThread.post {
                        eslesmeKatman.visibility = View.VISIBLE
                        eslesmeDurumYazi.text = getString(R.string.sunucuya_ulasilamiyor)
                    }
                    anaThread.postDelayed({ kodAlVeBasla() }, HATA_BEKLEME)
                }
                return@execute
            }
            indirmeHavuz.execute { yayiniYukle(true) }
        }
        // Removing before reposting keeps a single copy of eslesmeIsi scheduled, however often
        // this method runs.
        anaThread.post { anaThread.removeCallbacks(eslesmeIsi); anaThread.postDelayed(eslesmeIsi, ESLESME_ARALIK) }
    }

    /**
     * The broadcast load is queued only when the state changes from unpaired to paired. While
     * unpaired, a blank code shows dashes and hides the QR.
     */
    private fun eslesmeUygula(e: Api.Eslesme) {
        val oncekiDurum = eslesmeAktif
        eslesmeAktif = e.aktif
        if (e.aktif) {
            eslesmeKatman.visibility = View.GONE
            qrGorunum.visibility = View.GONE
            if (e.ekranAdi.isNotBlank()) Ayarlar.ekranAdiKaydet(this, e.ekranAdi)
            if (!oncekiDurum) indirmeHavuz.execute { yayiniYukle(true) }
        } else {
            eslesmeKatman.visibility = View.VISIBLE
            kodYazi.text = if (e.kod.isBlank()) "------" else e.kod
            qrGoster(e.kod)
            eslesmeDurumYazi.text = getString(R.string.panelden_onay_bekleniyor)
        }
    }

    /**
     * Runs on pool threads and blocks for downloads; yayinYukleniyor makes overlapping calls
     * return at once instead of waiting. Order: fetch, playback state, orientation, mode and wall
     * posted to the main thread, sync parameters, then the empty screen or playback start and
     * downloads.
     */
    private fun yayiniYukle(ilkAcilis: Boolean) {
        if (yayinYukleniyor) return
        yayinYukleniyor = true
        try {
            val yayin = Api.yayin(this)
            // Degisiklik yoksa gereksiz is yapma (akis zaten donuyor)
            if (yayin.revizyon == revizyon && !ilkAcilis) return

            // Oynatma durumu: askidaysa/durdurulduysa yeni icerik indirmenin veya
            // akisi yeniden baslatmanin anlami yok - yalnizca durumu yansit.
            if (yayin.oynatmaDurumu != "active") {
                // While paused or stopped the revision is still recorded, so the same revision is
                // not treated as new on the next check.
                oynatmaDurumu = yayin.oynatmaDurumu
                revizyon = yayin.revizyon
                anaThread.post { oynatmaDurumuUygula(yayin.oynatmaDurumu) }
                return
            }
            val once = oynatmaDurumu
            oynatmaDurumu = "active"
            // On the first load oynatmaDurumu is still empty, so "active" is applied here as well.
            if (once != "active") {                // askidan/durdurmadan cikis -> oynatmayi surdur
                anaThread.post { oynatmaDurumuUygula("active") }
            }

            // Ekran yonu, mod ve video duvari ayarlarini uygula.
            anaThread.post {
                yonUygula(yayin.yon); moduUygula(yayin.mod)
                // The wall layout is posted through videoA so that it runs after layout, when the
                // view widths used for the shift are known.
                videoA.post { videoDuvariUygula(yayin.videoDuvari, yayin.duvarSutun, yayin.duvarKonum, yayin.duvarDilimli) }
            }
            // senkron/capa/donguSaniye uygulanir
            senkron = yayin.senkron
            capa = yayin.capa
            donguSaniye = yayin.donguSaniye
            // Runs synchronously on this thread, so the clock offset is set before any item is
            // started.
            if (senkron && !saatOlculdu) saatiHizala(5)
            if (yayin.ogeler.isEmpty()) {
                anaThread.post {
                    // atanmadi chooses between the "not assigned" and "waiting" texts.
                    bosBaslik.setText(if (yayin.atanmadi) R.string.yayin_atanmadi else R.string.yayin_bekleniyor)
                    bosAciklama.setText(if (yayin.atanmadi) R.string.yayin_atanmadi_aciklama else R.string.yayin_bekleniyor_aciklama)
                }
                revizyon = yayin.revizyon
                akis = emptyList()
                anaThread.post { durdur(); if (!sunumAktif) bosKatman.visibility = View.VISIBLE }
            } else {
                val yayindaydi = akis.isNotEmpty()   // yayin zaten oynuyordu (degisiklik/yenileme)?

                // kucukten buyuge: ilk hazirlanan en kucuk oge olsun
                val sirali = yayin.ogeler.sortedBy { it.boyut }
                // When nothing is cached yet, only the smallest item is fetched before playback
                // starts. With items of 5 MB, 80 MB and 2 MB, the 2 MB one comes first.
                val herhangiHazir = sirali.any { onbellek.hazirMi(it) }
                if (!herhangiHazir && sirali.isNotEmpty()) {
                    // Hicbir sey hazir degil: ekran bossa "Hazirlaniyor" goster ve ilk ogeyi indir.
                    val ana = sirali[0]
                    if (!yayindaydi) anaThread.post { if (!ekranDolu()) hazirlaniyorGoster() }
                    try {
                        durumGoster(getString(R.string.indiriliyor_yuzde, ana.ad, 0))
                        onbellek.hazirla(ana) { y -> durumGoster(getString(R.string.indiriliyor_yuzde, ana.ad, y)) }
                    } catch (e: Exception) { Log.w("DORTENIA", "ilk icerik indirilemedi", e) }
                    durumGoster("")
                }
                // For a first start, the list is published before the remaining downloads, so
                // siradakiniOynat plays what is cached and requests the rest.
                if (!yayindaydi) {        // henuz oynayan yayin yoksa HEMEN baslat
                    akis = yayin.ogeler
                    revizyon = yayin.revizyon
                    anaThread.post { yedekOynatiyor = false; indeks = -1; siradakiniOynat() }
                }
                // Eksik kapaklari indir
                for (m in yayin.ogeler) {
                    if (m.kapak.isNotBlank() && !onbellek.kapakHazirMi(m)) onbellek.kapakHazirla(m)
                }
                // Hazir olmayan medyayi sirayla indir, ilerlemeyi goster
                for (m in sirali) {
                    if (!onbellek.hazirMi(m)) {
                        try {
                            durumGoster(getString(R.string.indiriliyor_yuzde, m.ad, 0))
                            onbellek.hazirla(m) { y -> durumGoster(getString(R.string.indiriliyor_yuzde, m.ad, y)) }
                        } catch (e: Exception) { Log.w("DORTENIA", "indirilemedi: " + m.ad, e) }
                    }
                }
                durumGoster("")
                for (m in yayin.ogeler) { if (m.cevrimdisiUrl.isNotBlank()) tasarimOnbellek.hazirla(m) }
                if (agVarMi()) tasarimOnbellek.temizle(yayin.ogeler)               // canliyken artik olmayani at (cevrimdisinda degil)
                // For a broadcast that was already playing, the new list is swapped in only after
                // every download loop has finished, so the old list keeps playing meanwhile.
                if (yayindaydi) { akis = yayin.ogeler; revizyon = yayin.revizyon
                    anaThread.post { bosKatman.visibility = View.GONE; indeks = -1; siradakiniOynat() } }   // yayin degisti -> yeni sirayla yeniden baslat
                onbellek.temizle(yayin.ogeler)
            }
        } catch (e: Exception) {
            Log.w("DORTENIA", "yayin yuklenemedi", e)
            // The offline text is shown only when no network is detected.
            durumGoster(if (agVarMi()) "" else getString(R.string.baglanti_yok_onbellek))
        } finally { yayinYukleniyor = false }
    }

    // Oynatma durumlari:
    //  paused  -> oynatmayi duraklat; ekran bossa askida ekranini goster
    //  stopped -> oynatmayi durdur, durduruldu ekranina don
    //  active  -> duraklatilan oynatmayi surdur ya da akisi yeniden baslat
    @Volatile private var yayinYukleniyor = false
    @Volatile private var oynatmaDurumu: String = ""   // yalniz arka plan yenileme is parcacigindan yazilir

    /**
     * Cancels the pending image timer first, so a paused image does not advance. Nothing else
     * happens during a presentation; sunumBitir reapplies the stored state afterwards.
     */
    private fun oynatmaDurumuUygula(durum: String) {
        anaThread.removeCallbacks(gorselSuresiDoldu)   // bekleyen gorsel zamanlayicisini iptal et
        if (sunumAktif) return   // sunum gosterilirken dokunma
        when (durum) {
            "paused" -> {
                aktifVideo?.duraklat(); try { webGorunum.onPause() } catch (_: Exception) {}
                findViewById<View>(R.id.yuklemeDonen).visibility = View.GONE
                // ekran zaten doluysa son kare kalsin; aksi halde askida ekranini goster
                bosKatman.visibility = if (ekranDolu()) View.GONE else View.VISIBLE
                if (!ekranDolu()) { bosBaslik.setText(R.string.yayin_askida); bosAciklama.setText(R.string.yayin_askida_aciklama) }
            }
            "stopped" -> {
                // Incrementing jeton makes every pending timer and callback of the old item a
                // no-op.
                jeton++; durdur()
                findViewById<View>(R.id.yuklemeDonen).visibility = View.GONE
                bosBaslik.setText(R.string.yayin_durduruldu)
                bosAciklama.setText(R.string.yayin_durduruldu_aciklama)
                bosKatman.visibility = View.VISIBLE
            }
            else -> {                                  // active
                try { webGorunum.onResume() } catch (_: Exception) {}
                findViewById<View>(R.id.yuklemeDonen).visibility = View.VISIBLE
                // Resume order: continue a paused video; otherwise restart a visible image's timer
                // with its full duration (at least 1 s); otherwise restart the list; otherwise
                // show the waiting screen.
                if (aktifVideo != null) { bosKatman.visibility = View.GONE; aktifVideo?.devamEt() }
                else if (resimGorunum.visibility == View.VISIBLE && aktifMenuMedya != null) {
                    bosKatman.visibility = View.GONE
                    anaThread.postDelayed(gorselSuresiDoldu, max(1, aktifMenuMedya!!.gosterimSaniye) * 1000L)
                }
                else if (akis.isNotEmpty()) { bosKatman.visibility = View.GONE; indeks = -1; siradakiniOynat() }
                else { bosBaslik.setText(R.string.yayin_bekleniyor); bosAciklama.setText(R.string.yayin_bekleniyor_aciklama); bosKatman.visibility = View.VISIBLE }
            }
        }
    }

    // ---- Senkron yayin: sunucu saatine dayali dongu ----
    // Sunucu saatine gore (saatFarki duzeltmesiyle) konum = (simdi - capa) mod donguSaniye.
    // Her ogenin slotu = oge suresi (video suresi, gorsel gosterim suresi).

    private fun sunucuSimdi(): Long = SystemClock.elapsedRealtime() + saatFarki

    // Oge suresi (sn): video icin bilinen sure, gorsel icin gosterim suresi (yoksa 10 sn).
    private fun ogeSuresi(m: Api.Medya): Double =
        if (m.video) {
            // A video without a known duration gets 0 s, so it has no slot in the loop. Images
            // with 0 s or 5 s become 10 s and 5 s.
            if (m.sureSaniye > 0.0) m.sureSaniye else 0.0
        } else {
            if (m.gosterimSaniye > 0) m.gosterimSaniye.toDouble() else 10.0
        }

    // Dongude hangi ogede, ne kadar gecildigi ve ne kadar kaldigi (sn). Senkron degilse ya da akis bossa null.
    private fun senkronKonum(ileriMs: Long = 0L): Konum? {
        // Uses sunucuSimdi, which adds saatFarki to the monotonic clock. For a 30 s loop with
        // items of 10, 15 and 5 s, 47 s after capa gives 17, so the result is index 1, offset 7, 8
        // left. Positions past the summed durations map to item 0.
        val liste = akis
        if (!senkron || donguSaniye <= 0.0 || liste.isEmpty()) return null
        var konum = (sunucuSimdi() + ileriMs - capa) / 1000.0 % donguSaniye
        if (konum < 0.0) konum += donguSaniye
        var toplam = 0.0
        for (i in liste.indices) {
            val sn = ogeSuresi(liste[i])
            if (konum < toplam + sn) return Konum(i, konum - toplam, toplam + sn - konum)
            toplam += sn
        }
        return Konum(0, 0.0, ogeSuresi(liste[0]))
    }

    // Ogenin acilmasi icin ayrilan erken baslatma payi (ms); harici ogeler icin yok.
    private fun acilmaPayi(m: Api.Medya): Long =
        if (m.harici) 0L else if (m.video) acilmaPayiMs.toLong() else gorselPayiMs.toLong()

    // Mevcut oge bitmek uzereyse siradakinin acilma payi kadar ileriye bakilir.
    private fun ileriPay(): Long {
        // Looks ahead only when the current item has at most the next item's lead plus 80 ms left.
        // For example, 0.35 s left and a 300 ms video lead gives 350 <= 380, so it returns 300.
        val l = akis; val k = senkronKonum() ?: return 0
        if (l.isEmpty()) return 0
        val ac = acilmaPayi(l[(k.indeks + 1) % l.size])
        return if (ac > 0 && k.kalan * 1000 <= ac + 80) ac else 0
    }

    // Gecise kadar beklenecek sure (ms): kalan sureden siradakinin acilma payi dusulur, en az enAz.
    private fun gecisBekle(kalanSn: Double, enAz: Long): Long {
        // Uses the item after the current indeks. For example, 4.2 s left and a 150 ms image lead
        // give 4,050 ms; the result is never below enAz.
        val liste = akis
        val erken = if (liste.isNotEmpty()) acilmaPayi(liste[(indeks + 1) % liste.size]) else 0L
        return max(enAz, (1000 * kalanSn).toLong() - erken)
    }

    // Sunucu ile saat farkini olc ve kaydet.
    private fun saatiHizala(orneklem: Int = 5) {
        // Both callers run it on pool threads, because it waits for the request. A null result
        // leaves the previous offset in place.
        val fark = Api.saatFarki(this, orneklem)
        if (fark != null) {
            saatFarki = fark
            saatOlculdu = true
            Log.i("DORTENIA", "saat farki: $fark ms")
        }
    }

    /**
     * Oynayan videoyu hedef konuma yaklaştırır: büyük sapmada atlar, küçük sapmada hızı
     * hafifçe değiştirir. Açılış ve atlama gecikmeleri ölçülerek paylara yansıtılır.
     */
    internal fun senkronDuzelt(hedef: Konum, ilkKare: Boolean) {
        try {
            val v = aktifVideo
            if (v == null || !v.oynuyorMu()) return
            // A positive farkMs means the video is ahead of where it should be.
            val beklenenMs = (hedef.ofset * 1000).toInt()
            val farkMs = v.konumMs() - beklenenMs
            val sapmaMs = abs(farkMs)
            if (ilkKare) {
                if (sapmaMs < 4000) {
                    // On the first frame, 70% of the error is folded into the opening lead. A
                    // video 200 ms behind (farkMs -200) raises a 300 ms lead to 440.
                    acilmaPayiMs = (acilmaPayiMs - farkMs * 7 / 10).coerceIn(0, 3000)
                }
            } else if (atlamaOlcumuBekliyor) {
                atlamaOlcumuBekliyor = false
                if (sapmaMs < 3000) {
                    // After a seek, 60% of the miss adjusts atlamaPayiMs. Landing 100 ms ahead
                    // lowers 150 to 90.
                    atlamaPayiMs = (atlamaPayiMs - farkMs * 6 / 10).coerceIn(0, 1500)
                }
            }
            val simdiMs = SystemClock.elapsedRealtime()
            // Seek thresholds are 150 ms and 400 ms on a wall, 300 ms and 700 ms otherwise (first
            // frame, then regular). Between 40 ms and the threshold the rate is nudged by 2% on a
            // wall or 3% otherwise.
            val atlamaEsigi = if (videoDuvari) {
                if (ilkKare) 150 else 400
            } else if (ilkKare) {
                300
            } else {
                700
            }
            // Outside wall mode and first frames, seeks happen at most once every 4 s, and the
            // rate nudge works in between.
            val atlamaSerbest = videoDuvari || ilkKare || simdiMs - sonAtlamaMs > 4000L
            if (sapmaMs > atlamaEsigi && atlamaSerbest) {
                sonAtlamaMs = simdiMs
                v.hizAyarla(1.0f)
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
            Log.w("DORTENIA", "surukleme duzeltilemedi", h)
        }
    }

    /**
     * Captures kapakSayac before decoding on the pool. The empty overlay is hidden only while
     * playback is active.
     */
    private fun kapakGoster(m: Api.Medya) {
        if (m.kapak.isBlank()) return
        val sira = kapakSayac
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

    /**
     * Incrementing the counter invalidates any cover still decoding.
     */
    internal fun kapakGizle() {
        kapakSayac++
        kapakGorunum.visibility = View.GONE
        kapakGorunum.setImageDrawable(null)
    }

    /**
     * Called 600 ms after an item appears. It needs at least two items and queues only the
     * following item.
     */
    internal fun sonrakiniHazirla() {
        if (akis.size < 2) return
        val sonraki = akis[(indeks + 1) % akis.size]
        if (onbellek.hazirMi(sonraki)) return
        indirmeIste(sonraki)
    }

    /**
     * External items are never downloaded. The cache file name is the de-duplication key, and it
     * is released in finally even after a failure, so a later call can retry.
     */
    private fun indirmeIste(m: Api.Medya) {
        if (m.harici || onbellek.hazirMi(m)) return
        val anahtar = onbellek.dosya(m).name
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
        val bas = if (baslangic >= 0 && baslangic < liste.size) baslangic else 0
        // Scans forward from the item after bas, wrapping around, and never returns bas itself.
        // With 4 items and bas 2 it checks 3, 0, then 1.
        for (k in 1 until liste.size) {
            val i = (bas + k) % liste.size
            if (onbellek.hazirMi(liste[i])) return i
        }
        return -1
    }

    /**
     * Only shown while playback is active and no presentation is up.
     */
    private fun hazirlaniyorGoster() {
        if (oynatmaDurumu != "active" || sunumAktif) return
        bosBaslik.setText(R.string.icerik_hazirlaniyor)
        bosAciklama.setText(R.string.icerik_hazirlaniyor_aciklama)
        findViewById<View>(R.id.yuklemeDonen).visibility = View.VISIBLE
        bosKatman.visibility = View.VISIBLE
    }

    /**
     * Any visible web page, image or active video counts as filled; a cover alone does not.
     */
    private fun ekranDolu(): Boolean {
        if (webGorunum.visibility == View.VISIBLE) return true
        if (resimGorunum.visibility == View.VISIBLE) return true
        val v = aktifVideo
        return v != null && v.visibility == View.VISIBLE
    }

    /**
     * Cancels any pending web reveal. For images it hides and releases the players; for video it
     * keeps the players that videoOynat set up.
     */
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

    /**
     * Clears every display layer and the image timer. durdur leaves jeton unchanged, so the
     * stopped state, sunumBaslat and sunumBitir increment it themselves.
     */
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
        anaThread.removeCallbacks(gorselSuresiDoldu)
    }

    /**
     * Each call starts a new jeton generation. In sync mode the item comes from the server-time
     * position, otherwise from the next index. An uncached item triggers its download plus a
     * cached fallback, or a cover or "preparing" screen with a retry every 1.5 s.
     */
    internal fun siradakiniOynat() {
        if (sunumAktif) return
        if (oynatmaDurumu != "active") return
        if (akis.isEmpty()) {
            bosKatman.visibility = View.VISIBLE
            return
        }
        jeton++
        val buJeton = jeton
        anaThread.removeCallbacks(gorselSuresiDoldu)
        val ileri = ileriPay()
        // Senkron konumu ileri payı kadar öne alınır; kalan süreye pay geri eklenir.
        val hedef = senkronKonum(ileri)?.let { Konum(it.indeks, it.ofset, it.kalan + ileri / 1000.0) }
        // For example, with a 300 ms lead the target is taken 0.3 s ahead, and 0.3 s is added back
        // to its remaining time, because waiting is counted from now.
        erkenGecis = ileri > 0L
        val baslangicOfseti = hedef?.ofset ?: 0.0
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
                    hariciGoster(y, buJeton, 0.0, null)
                } else if (y.video) {
                    videoOynat(y, onbellek.dosya(y).absolutePath, buJeton, 0.0, null)
                } else {
                    gorselGoster(y, onbellek.dosya(y), true, buJeton, null)
                }
                return
            }
            anaThread.post {
                if (buJeton == jeton && !ekranDolu()) {
                    if (m.kapak.isNotBlank() && onbellek.kapakHazirMi(m)) {
                        kapakGoster(m)
                    } else {
                        hazirlaniyorGoster()
                    }
                }
            }
            // The retry fires only if no newer generation has started in the meantime.
            anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, 1500L)
            return
        }
        // Playing the scheduled item clears the fallback flag, so drift correction may switch
        // freely again.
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
        // The id is the last path segment for short links, the "v" parameter otherwise, or the
        // segment after embed, shorts or live. Characters other than letters, digits, '_' and '-'
        // are stripped; if nothing remains the original URL is used, and a negative start becomes
        // 0.
        var id = if ((uri.host ?: "").contains("youtu.be")) {
            uri.lastPathSegment ?: ""
        } else {
            uri.getQueryParameter("v") ?: ""
        }
        if (id.isBlank() && uri.pathSegments.size >= 2 &&
            listOf("embed", "shorts", "live").contains(uri.pathSegments[0])
        ) {
            id = uri.pathSegments[1]
        }
        val temizId = Regex("[^A-Za-z0-9_-]").replace(id, "")
        return if (temizId.isBlank()) {
            url
        } else {
            "https://www.youtube.com/embed/" + temizId +
                "?autoplay=1&mute=1&controls=0&playsinline=1&rel=0&start=" + baslangicSaniye.coerceAtLeast(0)
        }
    }

    // Önbellekteki kopyayı sunucu kökünü temel alarak WebView'da aç.
    private fun kopyaAc(m: Api.Medya, html: String) {
        webKopyaAcik = true
        // Everything before the display script path, plus a slash, becomes the base, so relative
        // links resolve against the server root. If the URL lacks that path, the whole URL plus a
        // slash is used.
        val kok = m.url.substringBefore("/tasarim-goster.php") + "/"
        webGorunum.stopLoading()
        webGorunum.loadDataWithBaseURL(kok, html, "text/html", "UTF-8", null)
    }

    /**
     * Reveals the web layer only if its step is still current and still awaited. Clearing
     * webAcJeton makes the 6 s fallback and the page-finished reveal act at most once.
     */
    private fun webiOneAl(buJeton: Int) {
        if (buJeton != jeton || webAcJeton != buJeton) return
        webAcJeton = 0
        webGorunum.alpha = 1f
        try { videoA.birak(); videoB.birak() } catch (_: Exception) {}
        videoA.visibility = View.GONE; videoB.visibility = View.GONE
        resimGorunum.visibility = View.GONE
        resimGorunum.setImageDrawable(null)
        kapakGizle()
        bosKatman.visibility = View.GONE
    }

    // Web öğesi: yeni sekme yerine uygulama içinde (WebView) göster.
    private fun hariciGoster(m: Api.Medya, buJeton: Int, baslangicOfseti: Double, senkronKalan: Double?) {
        // The page loads invisibly at alpha 0 while the previous item stays on screen. The next
        // step waits for the sync remaining time (at least 500 ms) or for the display time with a
        // 5 s minimum.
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
            val kopya = if (m.cevrimdisiUrl.isNotBlank() && !agVarMi()) tasarimOnbellek.oku(m) else null
            if (kopya != null) {
                kopyaAc(m, kopya)
            } else {
                // YouTube items start at the sync offset, in whole seconds.
                val hedef = if (m.tur == "youtube") youtubeEmbed(m.url, baslangicOfseti.toInt()) else m.url
                webGorunum.loadUrl(hedef)
                // Çevrimdışı kullanım için kopyayı arkada tazele.
                if (m.cevrimdisiUrl.isNotBlank()) tasarimOnbellek.arkadaTazele(m)
            }
            aktifVideo = null
            aktifMenuMedya = null
            val bekle = senkronKalan?.let { gecisBekle(it, 500) } ?: (max(5, m.gosterimSaniye) * 1000L)
            anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, bekle)
        }
    }

    /**
     * Freezes the last frame as the cover, releases the other players and starts videoA. Layers
     * switch only on the first frame. A single-item list outside sync loops and never advances by
     * itself.
     */
    private fun videoOynat(m: Api.Medya, kaynak: String, buJeton: Int, baslangicOfseti: Double = 0.0, senkronKalan: Double? = null) {
        val tekOge = akis.size == 1 && !senkron
        // Video her zaman A katmanında oynar; B boşaltılır.
        val yeniKatman = videoA

        // Mevcut videonun son karesini kapağa al ki geçişte boşluk görünmesin.
        sonKareyiTut()

        // Sahnede tek bir video yaşar: yeni katman dışındaki video bırakılır.
        videoB.birak(); videoB.visibility = View.GONE
        aktifVideo?.let { if (it !== yeniKatman) it.birak() }
        yeniKatman.visibility = View.VISIBLE
        aktifVideo = yeniKatman
        // Kapak zaten açıksa (ardışık video) onun yerinde üstüne oynat (geçişsiz); görsel→video geçişinde aç.
        if (kapakGorunum.visibility != View.VISIBLE) kapakGoster(m)

        var ilkKareGeldi = false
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
        // With 10 s remaining and a 300 ms lead, 10,000 > 800, so playback starts 300 ms further
        // in to absorb the opening time; no lead is added when ileriPay already moved the target.
        yeniKatman.oynat(kaynak, (baslangicOfseti * 1000).toInt() + payMs, tekOge)
        // İlk kare 8 sn içinde gelmezse sahne kilitlenmesin: sıradakine geç.
        anaThread.postDelayed({
            if (buJeton == jeton && !ilkKareGeldi) {
                Log.w("DORTENIA", "8 saniyede ilk video karesi gelmedi: ${m.ad}")
                yeniKatman.birak()
                siradakiniOynat()
            }
        }, 8000)
        // In sync, the step ends after the remaining time minus the next lead, at least 200 ms.
        // Otherwise the end callback and a duration + 3 s timer race; whichever fires first
        // increments jeton and the other is ignored.
        if (senkronKalan != null) anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, gecisBekle(senkronKalan, 200))
        else if (!tekOge && m.sureSaniye > 0) anaThread.postDelayed({ if (buJeton == jeton) siradakiniOynat() }, ((m.sureSaniye + 3) * 1000).toLong())
    }

    // Görünen videonun o anki karesini yarı çözünürlükte kapak olarak tut.
    private fun sonKareyiTut() {
        // Works only when the player's surface is a TextureView. The snapshot is half size, at
        // least 1x1, and stretched over the cover. Incrementing kapakSayac keeps a cover still
        // decoding from replacing it.
        val v = aktifVideo ?: return
        if (v.visibility != View.VISIBLE) return
        try {
            val tv = v.videoSurfaceView as? TextureView ?: return
            if (!tv.isAvailable || tv.width <= 0 || tv.height <= 0) return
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
        // Example: an 8,000 px image, a 1,920 px screen and 1 column give a target of 1,920. 8000
        // > 4096 sets 2; 8000/4 = 2000 >= 1920 sets 4; then 1000 < 1920 stops, so about 2,000 px
        // is decoded. Throwables, including out-of-memory errors, give null.
        return try {
            val sinir = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, sinir)
            val dogal = maxOf(sinir.outWidth, sinir.outHeight)
            if (dogal <= 0) return null
            val dm = resources.displayMetrics
            val ekranKenari = maxOf(dm.widthPixels, dm.heightPixels, 1280)         // hiç 1280'in altına
            val hedef = (ekranKenari * sutun.coerceIn(1, 5)).coerceAtMost(4096)    // sütun×ekran
            var ornek = 1
            while (dogal / ornek > 4096 || dogal / (ornek * 2) >= hedef) ornek *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = ornek })
        } catch (h: Throwable) {
            Log.w("DORTENIA", "gorsel acilamadi: ${f.name} (${h.javaClass.simpleName})")
            null
        }
    }

    /**
     * Decodes on the pool at the wall column count, so a cropped slice stays sharp. A failed
     * decode deletes the file and moves on after 1.2 s. Timers are set only with more than one
     * item or in sync, so a lone image stays on screen.
     */
    private fun gorselGoster(m: Api.Medya, dosya: File, hazir: Boolean, buJeton: Int, senkronKalan: Double? = null) {
        val istekAni = SystemClock.elapsedRealtime()
        hizliHavuz.execute {
            if (!hazir) try { onbellek.hazirla(m) } catch (h: Exception) { Log.w("DORTENIA", "gorsel indirilemedi: ${m.ad}", h) }
            val bitmap = olcekliResimAc(dosya, duvarSutun)
            anaThread.post {
                if (buJeton != jeton) return@post
                if (bitmap == null) {
                    dosya.delete()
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
                // Decode time shortens the sync wait. With 3.0 s remaining and a 400 ms decode,
                // gecisBekle works from 2.6 s.
                gorselPayiMs = (gorselPayiMs + cozulme.toInt().coerceIn(0, 2000)) / 2
                val bekle = senkronKalan?.let { gecisBekle(it - cozulme / 1000.0, 200) } ?: (max(1, m.gosterimSaniye) * 1000L)
                if (akis.size > 1 || senkron) anaThread.postDelayed(gorselSuresiDoldu, bekle)
            }
        }
    }

    private fun sunumIsaretiUygula(isaret: String) {
        if (!eslesmeAktif) return  // eşleşme yokken sunum işaretleri yok sayılır
        if (isaret.isNotBlank() && !sunumAktif) sunumBaslat()
        else if (isaret.isBlank() && sunumAktif) sunumBitir()
    }

    // --- canlı sunum -------------------------------------------------------
    private fun sunumBaslat() {
        // Resets presentation state, increments jeton, stops normal playback and starts the poll
        // loop. removeCallbacks before post keeps a single loop running.
        sunumAktif = true
        sunumId = ""
        sunumSayfalar = emptyList()
        sunumGosterilenRev = 0
        sunumIstenenRev = 0
        sunumHataSayisi = 0
        jeton++
        durdur()                                     // çalan afişi sustur
        findViewById<View>(R.id.yuklemeDonen).visibility = View.GONE
        bosKatman.visibility = View.GONE
        // Yeni sunumda önceki sayfayı görmek yok; ilk sayfa diskten gelene kadar
        // açıklayıcı yazı yeterli.
        sunumResim.setImageDrawable(null)
        sunumYazi.visibility = View.VISIBLE
        sunumKatman.visibility = View.VISIBLE
        anaThread.removeCallbacks(sunumIsi)
        anaThread.post(sunumIsi)
    }

    /**
     * Reapplies the stored playback state with indeks -1, so active playback restarts from the
     * list start or the sync position.
     */
    private fun sunumBitir() {
        if (!sunumAktif) return
        sunumKapat()
        jeton++
        durdur()
        indeks = -1
        oynatmaDurumuUygula(oynatmaDurumu)
    }

    /**
     * Leaves jeton and normal playback alone; sunumBitir and sifirla handle those. The folder is
     * cleared on the presentation pool under sunumKilit.
     */
    private fun sunumKapat() {
        sunumAktif = false
        anaThread.removeCallbacks(sunumIsi)
        sunumKatman.visibility = View.GONE           // ekran son fotoğrafıyla kalmasın
        sunumResim.setImageDrawable(null)
        // Ertesi sunum eski oturumun fotoğrafını hiçbir koşulda göstermesin.
        sunumId = ""
        sunumSayfalar = emptyList()
        sunumGosterilenRev = 0
        sunumIstenenRev = 0
        // Canlı sunum fotoğrafları diskte kalmasın; bir sonraki oturum için temiz alan.
        sunumIndirHavuz.execute {
            synchronized(sunumKilit) {
                sunumKlasoru.listFiles()?.forEach { it.delete() }
            }
        }
    }

    /**
     * A new id resets the revisions and starts prefetching from the current page. The page is
     * requested only when its revision is neither shown nor already requested.
     */
    private fun sunumUygula(d: Api.SunumDurumu) {
        if (!sunumAktif) return
        if (!d.aktif) { sunumBitir(); return }
        if (d.sayfalar.isEmpty()) return
        if (d.id != sunumId) {
            // Yeni oturum: sayaçları sıfırla ve sayfaları arka planda önceden indir.
            sunumId = d.id
            sunumGosterilenRev = 0
            sunumIstenenRev = 0
            sunumSayfalar = d.sayfalar
            sunumOnYukle(d.sayfa)
        } else {
            sunumSayfalar = d.sayfalar
        }
        if (d.rev != sunumGosterilenRev && d.rev != sunumIstenenRev) sunumGoster(d.sayfa, d.rev)
    }

    /**
     * The name is the id with other characters replaced by '_' and cut to 40 chars, plus the first
     * 16 chars of ozet or the URL hash, so a changed page gets a new file.
     */
    private fun sunumDosyasi(m: Api.Medya): File {
        val damga = if (m.ozet.isNotBlank()) m.ozet.take(16) else m.url.hashCode().toString()
        return File(
            sunumKlasoru,
            "${m.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)}_$damga.jpg",
        )
    }

    /**
     * The lock is held for the whole download, so prefetch and on-demand display never write the
     * same file at once. A file counts as complete when it is non-empty and, if boyut is positive,
     * exactly that size.
     */
    private fun sunumSayfaHazirla(m: Api.Medya): File = synchronized(sunumKilit) {
        val f = sunumDosyasi(m)
        val tamamVar = f.exists() && f.length() > 0 && (m.boyut <= 0 || f.length() == m.boyut)
        if (tamamVar) return@synchronized f
        // Eksik ya da bozuk dosyayı silip yeniden indir.
        if (f.exists()) f.delete()
        Api.indir(m.url, f, m.boyut)
        f
    }

    /**
     * With 5 pages starting at 2, the keys give the order 2, 3, 4, then 1, 0. The loop stops when
     * the presentation ends or its id changes.
     */
    private fun sunumOnYukle(baslangic: Int) {
        val liste = sunumSayfalar
        val id = sunumId
        // Önce bulunduğumuz sayfa, sonra ileri sayfalar, en son geride kalanlar.
        val sira = liste.indices.sortedBy { i ->
            if (i >= baslangic) i - baslangic else Int.MAX_VALUE - i
        }
        sunumIndirHavuz.execute {
            // İndirmeye başlamadan önce listede olmayan artıkları sil;
            // yarım inen dosyalara dokunma.
            val gecerli = liste.map { sunumDosyasi(it).name }.toHashSet()
            synchronized(sunumKilit) {
                sunumKlasoru.listFiles()?.forEach {
                    if (it.name !in gecerli && !it.name.endsWith(".indiriliyor")) it.delete()
                }
            }

            for (i in sira) {
                if (!sunumAktif || sunumId != id) return@execute
                try {
                    sunumSayfaHazirla(liste[i])
                } catch (h: Exception) {
                    Log.w(ETIKET, "sunum sayfası indirilemedi: ${i + 1}", h)
                }
            }
        }
    }

    /**
     * The requested revision is recorded before the async work, so a newer request wins. A failed
     * decode clears the request and deletes the file, so the next poll retries.
     */
    private fun sunumGoster(sayfa: Int, rev: Int) {
        val liste = sunumSayfalar
        if (sayfa !in liste.indices) return
        sunumIstenenRev = rev
        val m = liste[sayfa]
        val id = sunumId
        hizliHavuz.execute {
            val bmp = try {
                val f = sunumSayfaHazirla(m)
                olcekliResimAc(f, 1)
            } catch (h: Exception) {
                Log.w(ETIKET, "sunum sayfası açılamadı", h)
                null
            }
            anaThread.post {
                // Bu sırada başka sayfa/oturum istenmiş olabilir; onu ezmesin.
                if (!sunumAktif || sunumId != id || rev != sunumIstenenRev) return@post
                if (bmp == null) {
                    sunumIstenenRev = 0
                    sunumDosyasi(m).delete()            // bozuksa tekrar denensin
                    return@post
                }
                sunumResim.setImageBitmap(bmp)
                sunumYazi.visibility = View.GONE
                sunumGosterilenRev = rev
            }
        }
    }

    // --- otomatik güncelleme ----------------------------------------------
    private fun guncellemeBaslat(surumKodu: Int, url: String) {
        // The flag is set on the calling thread before queuing, so a second heartbeat in between
        // cannot start another download. Progress text is posted to the main thread.
        if (guncellemeCalisiyor) return
        guncellemeCalisiyor = true
        indirmeHavuz.execute {
            try {
                Log.i(ETIKET, "guncelleme bulundu: $surumKodu")
                val apk = Guncelleme.indir(this, surumKodu, url) { oran ->
                    anaThread.post { durumGoster(getString(R.string.guncelleme_indiriliyor, oran)) }
                }
                durumGoster("")
                if (apk != null && apk.exists()) {
                    // Kurulumdan önce gerekirse yardımcı hizmeti öner.
                    anaThread.post {
                        yardimciyiOner()
                        Guncelleme.kurulumuBaslat(this, apk)
                    }
                }
            } catch (h: Exception) {
                Log.w(ETIKET, "guncelleme basarisiz", h)
                durumGoster("")
            } finally {
                guncellemeCalisiyor = false
            }
        }
    }

    // Güncelleme yöntemi "elle" ise erişilebilirlik ayarlarını açmayı bir kez öner.
    private var yardimciOnerildi = false
    /**
     * Shown at most once per activity instance, and only when the update method is "elle".
     */
    private fun yardimciyiOner() {
        if (yardimciOnerildi || Guncelleme.yontem(this) != "elle") return
        yardimciOnerildi = true
        try {
            AlertDialog.Builder(this)
                .setTitle(R.string.yardimci_basligi)
                .setMessage(R.string.yardimci_mesaji)
                .setPositiveButton(R.string.ayarlari_ac) { _, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (h: Exception) { Log.w(ETIKET, "erisilebilirlik ayarlari acilamadi", h) }
                }
                .setNegativeButton(R.string.daha_sonra, null)
                .show()
        } catch (h: Exception) { Log.w(ETIKET, "otomatik guncelleme izni gosterilemedi", h) }
    }

    // --- ekran menüsü: ayarlar + sunucu adresi -----------------------------
    private fun ayarPenceresi() {
        // Builds the dialog in code. The info line shows the cache size in whole megabytes, using
        // integer division.
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }
        val bilgi = TextView(this).apply {
            text = getString(
                R.string.ayar_bilgi,
                "${Ayarlar.surumEtiketi(this@MainActivity)}  ·  " +
                    when (Guncelleme.yontem(this@MainActivity)) {
                        "cihaz_sahibi" -> "güncelleme: tam otomatik"
                        "yardimci" -> "güncelleme: otomatik"
                        else -> "güncelleme: elle onay"
                    },
                Ayarlar.cihazId(this@MainActivity),
                Ayarlar.ekranAdi(this@MainActivity),
                onbellek.toplamBoyut() / (1024 * 1024),
            )
            textSize = 12f
            setPadding(0, 0, 0, 26)
        }
        val adres = EditText(this).apply {
            setText(Ayarlar.sunucu(this@MainActivity))
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            hint = "https://portal.example"
            setSingleLine()
        }
        kutu.addView(bilgi)
        kutu.addView(TextView(this).apply { text = getString(R.string.sunucu_adresi); textSize = 13f })
        kutu.addView(adres)

        AlertDialog.Builder(this)
            .setTitle(R.string.ayarlar)
            .setView(kutu)
            .setPositiveButton(R.string.kaydet) { _, _ ->
                val yeni = Ayarlar.duzelt(adres.text.toString())
                // The typed text goes through Ayarlar.duzelt, and that result is what is compared
                // and stored. A different address drops the current list and restarts pairing; the
                // neutral button clears the whole cache and forces a reload on indirmeHavuz.
                val eski = Ayarlar.sunucu(this)
                Ayarlar.sunucuKaydet(this, yeni)
                if (yeni != eski) {
                    // Adres değişince bellekteki yayın eskidir; eşleşmeye döndür.
                    revizyon = ""
                    akis = emptyList()
                    eslesmeAktif = false
                    durdur()
                    eslesmeKatman.visibility = View.VISIBLE
                    kodYazi.text = "------"
                    eslesmeDurumYazi.text = getString(R.string.yeniden_baglaniliyor)
                    kodAlVeBasla()
                }
                tamEkran()
            }
            .setNegativeButton(R.string.vazgec) { _, _ -> tamEkran() }
            // Önbelleği elle temizle ve yayını yeniden yükle.
            .setNeutralButton(R.string.onbellegi_temizle) { _, _ ->
                indirmeHavuz.execute {
                    onbellek.temizle(emptyList())
                    revizyon = ""
                    yayiniYukle(true)
                }
                tamEkran()
            }
            .show()
    }

    /**
     * indeks is the list position, ofset the seconds already into that item, and kalan the seconds
     * left in its slot.
     */
    internal data class Konum(val indeks: Int, val ofset: Double, val kalan: Double)
}
