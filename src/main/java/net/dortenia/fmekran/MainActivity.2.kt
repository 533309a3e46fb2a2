package net.dortenia.fmekran

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.View
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {
    private lateinit var onbellek: MedyaOnbellek
    private val tasarimOnbellek by lazy { TasarimOnbellek(this) }
    internal lateinit var menuKatmani: MenuKatmani
    internal lateinit var bosKatman: View
    private lateinit var eslesmeKatman: View
    internal var aktifVideo: AkisVideo? = null
    @Volatile internal var aktifMenuMedya: Api.Medya? = null
    @Volatile internal var aktifOgeBaslangicMs = 0L
    @Volatile private var eslesmeAktif = false
    @Volatile private var guncellemeCalisiyor = false
    @Volatile internal var senkron = false
    @Volatile private var videoDuvari = false
    @Volatile internal var yedekOynatiyor = false

    internal val anaThread = Handler(Looper.getMainLooper())
    /**
     * Single thread, so feed loads and update downloads run one after another.
     */
    private val indirmeHavuz = Executors.newSingleThreadExecutor()
    private val hizliHavuz = Executors.newFixedThreadPool(2)
    private val sunumSorguHavuz = Executors.newSingleThreadExecutor()
    private val sunumIndirHavuz = Executors.newSingleThreadExecutor()

    @Volatile internal var akis: List<Api.Medya> = emptyList()
    internal var indeks = -1
    @Volatile private var agHataSayisi = 0
    private val nabizSuruyor = AtomicBoolean(false)
    private val revizyonSuruyor = AtomicBoolean(false)
    private val indirmeKuyrugu = Collections.synchronizedSet(HashSet<String>())
    @Volatile private var revizyon = ""
    @Volatile private var yon: String = "otomatik"
    @Volatile private var goruntuModu: String = "doldur"
    @Volatile private var oynatmaDurumu: String = "active"
    @Volatile private var duvarSutun = 1
    /**
     * Offset that turns elapsedRealtime into wall-clock time. For example, a wall clock of
     * 1,000,000 ms with elapsedRealtime 400,000 ms gives an offset of 600,000.
     */
    @Volatile private var saatFarki = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    @Volatile internal var acilmaPayiMs = 300
    @Volatile private var atlamaPayiMs = 150
    @Volatile private var gorselPayiMs = 150
    @Volatile private var oynatilanAd = ""
    private val baslangic = System.currentTimeMillis()
    @Volatile private var islemDurumu = ""

    private val menuZamaniIsi = object : Runnable {
        override fun run() {
            aktifMenuMedya?.let {
                // For video the elapsed time comes from the player position; otherwise it is
                // measured from aktifOgeBaslangicMs and never goes below zero. For example, 2500
                // ms gives 2.5 seconds.
                val sn = if (it.video) (aktifVideo?.konumMs() ?: 0) / 1000.0
                         else (SystemClock.elapsedRealtime() - aktifOgeBaslangicMs).coerceAtLeast(0) / 1000.0
                menuKatmani.zamaniAyarla(sn)
            }
            // Reschedules itself every 100 ms, whether or not a menu item is active.
            anaThread.postDelayed(this, 100)
        }
    }

    private val eslesmeIsi = object : Runnable {
        override fun run() {
            // While paired, no query is made, but the check keeps rescheduling every 5 seconds.
            if (!eslesmeAktif) {
                hizliHavuz.execute {
                    try {
                        val durum = Api.eslesmeDurumu(this@MainActivity)
                        anaThread.post { eslesmeUygula(durum) }
                    }
                    // 404: ekran sunucudan silinmiş, sıfırla; geçici ağ hatasında kalsın.
                    catch (e: Exception) {
                        // A 404 is detected only from the exception message text.
                        if ((e.message ?: "").contains("404")) sifirla()
                        else Log.w("DORTENIA", "eslesme sorgulanamadi", e)
                    }
                }
            }
            anaThread.postDelayed(this, 5_000)
        }
    }

    private val revizyonIsi = object : Runnable {
        override fun run() {
            // Only one revision query runs at a time. If one is still in flight, this tick only
            // reschedules.
            if (!revizyonSuruyor.compareAndSet(false, true)) { anaThread.postDelayed(this, agAraligi(15_000)); return }
            hizliHavuz.execute {
                try {
                    val d = Api.revizyon(this@MainActivity)
                    agHataSayisi = 0
                    when {
                        // A new revision reloads the feed on the single-thread download pool, so
                        // loads never overlap. Otherwise orientation and mode are applied on the
                        // main thread.
                        d.revizyon.isNotBlank() && d.revizyon != revizyon -> indirmeHavuz.execute { yayiniYukle(false) }
                        else -> anaThread.post {
                            if (d.yon != yon) yonUygula(d.yon)
                            if (d.mod != goruntuModu) moduUygula(d.mod)
                        }
                    }
                } catch (e: Exception) {
                    agHataSayisi++
                    Log.w("DORTENIA", "revizyon sorgulanamadi: ${e.message}")
                    // If the feed is still empty after a network error, a load is attempted
                    // anyway, and its failure is swallowed.
                    if (akis.isEmpty()) try { yayiniYukle(false) } catch (_: Exception) {}
                } finally { revizyonSuruyor.set(false) }
            }
            anaThread.postDelayed(this, agAraligi(15_000))
        }
    }

    // Senkron yayında ekranın olması gereken konumdan kaymasını düzeltir: hedef başka öğedeyse
    // ona geçer, aynı öğedeyse konumu düzeltir.
    private val surukleneDuzelt = object : Runnable {
        override fun run() {
            if (senkron && akis.isNotEmpty() && !sunumAktif) {
                // Read once so that the decision below and the correction use the same value.
                val pay = ileriPay()   // tek okuma
                senkronKonum(pay)?.let { hedef ->
                    if (hedef.indeks != indeks) {
                        // yedek oynarken hedef hazır değilse BEKLE.
                        val liste = akis
                        // akis can be replaced from another thread, so a snapshot is taken and the
                        // index is bounds-checked before lookup.
                        val hazir = hedef.indeks in liste.indices && onbellek.hazirMi(liste[hedef.indeks])
                        if (!yedekOynatiyor || hazir) siradakiniOynat()
                    } else if (pay == 0L) senkronDuzelt(hedef, false)
                }
            }
            // Polls every second during sync or video-wall playback, and every 30 seconds
            // otherwise.
            anaThread.postDelayed(this, if (videoDuvari || senkron) 1_000 else 30_000)
        }
    }

    // Uzun süren senkron yayında dijital saatin kayması birikir; periyodik hafif bir saat
    // hizalamasıyla süreklilik düzeltilir. Yalnız senkronken, arka planda.
    private val saatTazele = object : Runnable {
        override fun run() {
            if (senkron) hizliHavuz.execute { saatiHizala(5) }
            // Every 10 minutes while in sync, otherwise hourly. The runnable stays scheduled even
            // when no alignment runs.
            val araliMs = if (senkron) 10 * 60 * 1000L else 60 * 60 * 1000L
            anaThread.postDelayed(this, araliMs)
        }
    }

    private val gorselSuresiDoldu = Runnable { siradakiniOynat() }

    // ---- Sunum (slayt gösterimi) durumu.
    @Volatile private var sunumAktif = false
    private var sunumId = ""
    private var sunumSayfalar: List<Api.Medya> = emptyList()
    @Volatile private var sunumGosterilenRev = 0
    @Volatile private var sunumSorguda = false
    private var sunumHataSayisi = 0   // ardışık ağ hatası — uzun kesintide sorguyu yavaşlat
    private val sunumKilit = Object()
    private val sunumKlasoru by lazy { File(filesDir, "sunum").apply { if (!exists()) mkdirs() } }

    // Sunum açıkken durumu periyodik olarak sorar; aynı anda yalnız bir sorgu sürer.
    private val sunumIsi = object : Runnable {
        override fun run() {
            // Returns without rescheduling, so the loop stops when the presentation ends and must
            // be posted again to restart.
            if (!sunumAktif) return
            if (bosKatman.visibility == View.VISIBLE) bosKatman.visibility = View.GONE
            if (!sunumSorguda) {
                sunumSorguda = true
                // The shown revision is captured on the main thread before the query is submitted.
                val gosterilen = sunumGosterilenRev
                // Sorgular tek iş parçacıklı ayrı bir havuzda sürer.
                try {
                    sunumSorguHavuz.execute {
                        // Hata null döner; bayrağı ana iş parçacığı indirir, döngü her durumda
                        // kendini yeniden planlar.
                        val s = try { Api.sunum(this@MainActivity, gosterilen) } catch (e: Exception) { null }
                        anaThread.post {
                            sunumSorguda = false
                            // sunumSorguda and sunumHataSayisi are only changed on the main
                            // thread, apart from the rejection path below.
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
        override fun run() {
            // Called on every tick before the in-flight check, so it runs even when the network
            // call is skipped.
            CokmeKoruyucu.bekciyiErtele(this@MainActivity)
            baglantiDurumunuKontrolEt()
            // Dimensions are read here on the main thread; the worker only uses the captured
            // values.
            val g = window.decorView.width
            val y = window.decorView.height
            val calisma = (System.currentTimeMillis() - baslangic) / 1000
            // Only one heartbeat is in flight at a time.
            if (!nabizSuruyor.compareAndSet(false, true)) { anaThread.postDelayed(this, agAraligi(10_000)); return }
            hizliHavuz.execute {
                try {
                    // Bekleyen çökme raporu varsa nabızla birlikte gönderilir.
                    val rapor = CokmeKoruyucu.bekleyenRapor(this@MainActivity)
                    val c = Api.nabiz(this@MainActivity, yon, revizyon, oynatilanAd, g, y, calisma, onbellek.sonHizKbps,
                        rapor?.first ?: "", rapor?.second ?: 0L)
                    // The report is marked as sent only after the heartbeat succeeds. If nabiz
                    // throws, it stays pending for the next tick.
                    rapor?.let { CokmeKoruyucu.raporGonderildi(this@MainActivity, it.second) }
                    agHataSayisi = 0
                    anaThread.post {
                        // If the server no longer reports pairing as active while it is active
                        // locally, the screen is reset and the rest of the response is ignored.
                        if (c.eslesmeDurumu != "aktif" && eslesmeAktif) { sifirla(); return@post }
                        if (c.eslesmeDurumu == "aktif" && !eslesmeAktif) {
                            eslesmeAktif = true
                            eslesmeKatman.visibility = View.GONE
                            if (c.ekranAdi.isNotBlank()) Ayarlar.ekranAdiKaydet(this@MainActivity, c.ekranAdi)
                        }
                        // Yön nabızla da gelir.
                        if (c.yon.isNotBlank()) yonUygula(c.yon)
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
            anaThread.postDelayed(this, agAraligi(10_000))
        }
    }

    // Periyodik ekran görüntüsü sunucuya gönderilir; düşük kalite, arka planda. Pencere henüz
    // ölçülmemişse atlanır.
    private val ekranGoruntusuIsi = object : Runnable {
        override fun run() {
            val w = window.decorView.width
            val h = window.decorView.height
            if (w > 0 && h > 0) {
                // RGB_565 uses 2 bytes per pixel, so 1920×1080 needs about 4.1 MB.
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                fun gonder() {
                    hizliHavuz.execute {
                        // The same file name is reused and is deleted after each attempt.
                        val f = File(cacheDir, "fmekran-screen.jpg")
                        try {
                            // The bitmap is recycled exactly once on every path: here after
                            // sending, or directly when the copy or draw fails.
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
            anaThread.postDelayed(this, 5 * 60_000L)
        }
    }

    // Uygulama güncellemesi: saatte bir, gerekiyorsa indir (ilerleme durumGoster ile gösterilir),
    // sonra kurulumu başlat. Tekillik guncellemeCalisiyor bayrağıyla.
    private val guncellemeIsi = object : Runnable {
        override fun run() {
            if (!guncellemeCalisiyor) indirmeHavuz.execute {
                // The flag is set inside the worker and cleared in finally, including on failure.
                guncellemeCalisiyor = true
                try {
                    val apk = Guncelleme.indirGerekiyorsa(this@MainActivity, ::durumGoster)
                    durumGoster("")
                    if (apk != null) {
                        val hedef = Guncelleme.sunucudakiSurum(this@MainActivity)?.surumKodu ?: 0
                        // Installation starts only if the server reports a positive version code,
                        // and it runs on the main thread.
                        if (hedef > 0) anaThread.post { Guncelleme.kurulumuBaslat(this@MainActivity, apk) }
                    }
                } catch (e: Exception) {
                    Log.w("DORTENIA", "guncelleme basarisiz", e)
                    durumGoster("")
                } finally { guncellemeCalisiyor = false }
            }
            anaThread.postDelayed(this, 60 * 60_000L)
        }
    }

}
