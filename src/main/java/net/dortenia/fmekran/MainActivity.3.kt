package net.dortenia.fmekran

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var kok: android.widget.FrameLayout
    private lateinit var tekEkranSahnesi: android.widget.FrameLayout
    private lateinit var videoA: AkisVideo
    private lateinit var videoB: AkisVideo
    private lateinit var normalVideoA: AkisVideo
    private lateinit var normalVideoB: AkisVideo
    private lateinit var duvarVideoA: AkisVideo
    private lateinit var duvarVideoB: AkisVideo
    internal var aktifVideo: AkisVideo? = null
    internal lateinit var resimGorunum: ImageView
    private lateinit var sunumKatman: android.widget.FrameLayout
    private lateinit var sunumResim: ImageView
    private lateinit var sunumYazi: android.widget.TextView
    private lateinit var qrGorunum: ImageView

    private lateinit var kapakGorunum: ImageView

    internal lateinit var webGorunum: WebView
    @Volatile
    private var webKopyaAcik = false
    @Volatile
    private var webAcJeton = 0
    @Volatile
    private var aktifWebMedya: Api.Medya? = null
    private lateinit var eslesmeKatman: View
    private lateinit var eslesmeDurumYazi: TextView
    private lateinit var kodYazi: TextView
    private lateinit var cihazYazi: TextView
    internal lateinit var bosKatman: View
    private lateinit var bosBaslik: TextView
    private lateinit var bosAciklama: TextView
    private lateinit var ayarButonu: View
    private lateinit var durumYazi: TextView
    private val tasarimOnbellek by lazy { TasarimOnbellek(this) }

    private lateinit var onbellek: MedyaOnbellek
    internal lateinit var menuKatmani: MenuKatmani

    internal val anaThread = Handler(Looper.getMainLooper())
    @Volatile
    internal var akis: List<Api.Medya> = emptyList()

    @Volatile
    private var agHataSayisi = 0

    // Ağ hataları arttıkça bekleme aralığını uzatır
    private fun agAraligi(temel: Long): Long = when {
        // Example: with 4 errors the interval is 30000 ms, and with 6 or more it is 60000 ms.
        // Below 3 errors the caller's base value is used.
        agHataSayisi >= 6 -> 60000L
        agHataSayisi >= 3 -> 30000L
        else -> temel
    }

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
        // The video pair starts on the normal views. The wall views are looked up as well.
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
                // The token is read when the page finishes and passed along, so the delayed call
                // carries the open it belongs to. Zero means no open is pending, so nothing is
                // posted.
                val j = webAcJeton
                if (j != 0) anaThread.postDelayed({ webiOneAl(j) }, 350)
            }
            override fun onReceivedError(v: WebView?, istek: WebResourceRequest?, h: android.webkit.WebResourceError?) {
                super.onReceivedError(v, istek, h)
                // Failures of images, scripts and other subresources are ignored. Only a failed
                // main page changes what is shown.
                if (istek?.isForMainFrame != true) return
                val hata = "Web yayını açılamadı: ${h?.description ?: "bağlantı hatası"}"
                android.util.Log.w("DORTENIA", hata)
                // Ana sayfa açılamazsa varsa kayıtlı kopyayı göster, yoksa sıradakine geç
                val m = aktifWebMedya
                // The saved copy is tried only when it is not already showing. Otherwise an error
                // inside the copy could reopen it again and again.
                if (m != null && !webKopyaAcik) {
                    val kopya = tasarimOnbellek.oku(m)
                    if (kopya != null) {
                        anaThread.post {
                            // This runs later on the main thread, so it checks that the same media
                            // is still active and the web view is still shown before swapping in
                            // the copy.
                            if (aktifWebMedya === m && webGorunum.visibility == android.view.View.VISIBLE) {
                                kopyaAc(m, kopya)
                            }
                        }
                        return
                    }
                }
                // With no copy available, the failed page is hidden and playback moves to the next
                // item. This only happens if the web view is still visible.
                anaThread.post {
                    if (webGorunum.visibility == android.view.View.VISIBLE) {
                        webGorunum.stopLoading()
                        webGorunum.visibility = android.view.View.GONE
                        siradakiniOynat()
                    }
                }
            }
        }
        webGorunum.webChromeClient = WebChromeClient()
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
        // Alpha swings between 0.45 and 1 every 900 ms each way, so a full pulse takes 1.8 s.
        kalp.startAnimation(AlphaAnimation(0.45f, 1f).apply {
            duration = 900
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tamEkran()
        cihazYazi.text = Ayarlar.cihazId(this)
        if (tvMi()) cihazYazi.text = Ayarlar.cihazId(this) + "\n" + getString(R.string.kumanda_ipucu)
        ayarButonu.setOnLongClickListener { ayarPenceresi(); true }
        kodAlVeBasla()
        // Periodic jobs start at staggered delays (3 s, 15 s, 30 s, 60 s, 10 min), so their first
        // runs don't coincide.
        anaThread.postDelayed(nabizIsi, 3000)
        baglantiDurumunuKontrolEt()
        anaThread.postDelayed(guncellemeIsi, 30000)
        anaThread.postDelayed(surukleneDuzelt, 30000)
        anaThread.postDelayed(saatTazele, 600000)
        anaThread.postDelayed(revizyonIsi, 15000)
        anaThread.post(menuZamaniIsi)
        anaThread.postDelayed(ekranGoruntusuIsi, 60000)
        anaThread.postDelayed({ ustIzniOner() }, 8000)
    }

    // Fire TV, leanback ya da dokunmatik ekranı olmayan cihazlar TV sayılır
    private fun tvMi(): Boolean {
        val pm = packageManager
        // A device without a touchscreen is treated as a TV even without the TV feature flags.
        return pm.hasSystemFeature("amazon.hardware.fire_tv") ||
            pm.hasSystemFeature("android.software.leanback") ||
            !pm.hasSystemFeature("android.hardware.touchscreen")
    }

    // Orta/Enter tuşu 3 sn basılı tutulunca ya da Menü/Ayarlar tuşu bırakılınca ayar penceresi açılır
    private var ortaAyarAcildi = false
    override fun dispatchKeyEvent(e: android.view.KeyEvent): Boolean {
        return when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (e.action == android.view.KeyEvent.ACTION_DOWN) {
                    // A new press (repeatCount 0) clears the flag. Key repeats then measure the
                    // hold, so one 3000 ms hold opens settings exactly once.
                    if (e.repeatCount == 0) ortaAyarAcildi = false
                    else if (!ortaAyarAcildi &&
                        e.eventTime - e.downTime >= 3000L) {
                        ortaAyarAcildi = true
                        ayarPenceresi()
                    }
                }
                // Center and Enter are always consumed, both down and up, so they never reach
                // views.
                true
            }
            // 82 is KEYCODE_MENU and 176 is KEYCODE_SETTINGS. Acting only on ACTION_UP opens
            // settings once per press.
            82, 176 -> {
                if (e.action == android.view.KeyEvent.ACTION_UP) ayarPenceresi()
                true
            }
            else -> super.dispatchKeyEvent(e)
        }
    }

    override fun onResume() {
        super.onResume()
        tamEkran()
        // Playback restarts on resume only when the list has items, no video is playing and no
        // image is on screen.
        if (akis.isNotEmpty() && aktifVideo?.oynuyorMu() != true && resimGorunum.visibility != View.VISIBLE)
            siradakiniOynat()
    }

    // Diğer uygulamaların üstünde gösterme izni yoksa bir kez sorar
    private fun ustIzniOner() {
        // Skipped below Android Q and while the activity is finishing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || isFinishing) return
        if (android.provider.Settings.canDrawOverlays(this)) return
        val tercih = getSharedPreferences("dortenia_173", 0)
        if (tercih.getBoolean("ust_izin_soruldu", false)) return
        // The flag is saved before the dialog is shown. The prompt is never repeated, even if
        // showing it throws.
        tercih.edit().putBoolean("ust_izin_soruldu", true).apply()
        try {
            android.app.AlertDialog.Builder(this)
                .setTitle(R.string.ust_izin_basligi)
                .setMessage(R.string.ust_izin_mesaji)
                .setPositiveButton(R.string.ayarlari_ac) { _, _ -> ustIzinSayfasi() }
                .setNegativeButton(R.string.daha_sonra) { _, _ -> tamEkran() }
                .show()
        } catch (h: Exception) {
            android.util.Log.w("DORTENIA", "ust izin penceresi gosterilemedi", h)
        }
    }

    // İzin sayfasını sırayla dener; hiçbiri açılamazsa bilgi penceresi gösterir
    private fun ustIzinSayfasi() {
        val adaylar = listOf(
            Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                android.net.Uri.parse("package:" + packageName)),
            Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"),
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                android.net.Uri.parse("package:" + packageName))
        )
        // Each candidate is tried in order. An exception or an unresolved intent moves on to the
        // next one.
        for (n in adaylar) try {
            n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (n.resolveActivity(packageManager) != null) { startActivity(n); return }
        } catch (h: Exception) {
            android.util.Log.w("DORTENIA", "izin sayfasi acilamadi: ${n.action}", h)
        }
        // Reached only when no candidate screen could be started.
        try {
            android.app.AlertDialog.Builder(this)
                .setMessage(R.string.ust_izin_yok)
                .setPositiveButton(android.R.string.ok) { _, _ -> tamEkran() }
                .show()
        } catch (_: Exception) {}
    }

}
