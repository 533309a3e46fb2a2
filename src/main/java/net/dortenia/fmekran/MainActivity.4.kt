package net.dortenia.fmekran

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors

class MainActivity : Activity() {

    // ---- iş havuzları ----
    private val indirmeHavuz = Executors.newFixedThreadPool(2)

    // Ağ çağrıları ana iş parçacığını bloklamasın diye ayrı havuzlarda yürür;
    // hepsi onDestroy'da shutdownNow ile kapatılır.
    private val hizliHavuz = Executors.newCachedThreadPool()
    private val sunumSorguHavuz = Executors.newSingleThreadExecutor() // sunum komutu sorgusu
    private val sunumIndirHavuz = Executors.newSingleThreadExecutor() // sunum dosyası indirme

    // ---- ekran durumu ----
    internal val anaThread = Handler(Looper.getMainLooper())
    private lateinit var kok: FrameLayout
    private lateinit var videoA: AkisVideo
    private lateinit var videoB: AkisVideo
    private lateinit var normalVideoA: AkisVideo
    private lateinit var normalVideoB: AkisVideo
    private lateinit var duvarVideoA: AkisVideo
    private lateinit var duvarVideoB: AkisVideo
    internal var aktifVideo: AkisVideo? = null
    internal lateinit var resimGorunum: ImageView
    internal lateinit var webGorunum: WebView
    private lateinit var kapakGorunum: ImageView
    private lateinit var sunumResim: ImageView
    private lateinit var durumYazi: TextView

    // ---- QR açılış ekranı ----
    private lateinit var qrGorunum: ImageView
    @Volatile private var yon = ""
    @Volatile private var goruntuModu = ""
    @Volatile private var videoDuvari = false
    @Volatile private var duvarSutun = 1
    @Volatile private var duvarKonum = 0
    @Volatile private var islemDurumu = ""
    private var baglandiMesajiAktif = false
    private var sonAgDurumu: Boolean? = null
    private var sonDurumYazisi: String? = null

    // ---- yaşam döngüsü ----
    override fun onDestroy() {
        // Pending posts, including the 10 s timer, are dropped before views are released.
        anaThread.removeCallbacksAndMessages(null)
        // Bekçi yalnız gerçek kapanışta durdurulur; yapılandırma değişiminde çalışmaya devam eder.
        if (isFinishing && !isChangingConfigurations) CokmeKoruyucu.bekciyiKapat(this)
        try {
            // Each release has its own try so one failure does not skip the rest. The outer try
            // covers lateinit fields never set.
            listOf(normalVideoA, normalVideoB, duvarVideoA, duvarVideoB).forEach { v ->
                try { v.birak() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        try {
            webGorunum.stopLoading()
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

    internal fun durumGoster(mesaj: String) {
        islemDurumu = mesaj
        durumYenile()
    }

    private fun durumYenile() {
        anaThread.post {
            // A null state (never checked) does not count as offline. Offline beats the connected
            // message, which beats islemDurumu.
            val baglantiYok = sonAgDurumu == false
            val yazi = when {
                baglantiYok -> getString(R.string.baglanti_yok_onbellek)
                baglandiMesajiAktif -> getString(R.string.internet_baglandi)
                else -> islemDurumu
            }
            // The view is touched only when the text changes; blank text hides it.
            if (yazi != sonDurumYazisi) {
                sonDurumYazisi = yazi
                durumYazi.text = yazi
                durumYazi.visibility = if (yazi.isBlank()) View.GONE else View.VISIBLE
            }
        }
    }

    private fun baglantiDurumunuKontrolEt() {
        val bagli = agVarMi()
        val onceki = sonAgDurumu
        sonAgDurumu = bagli
        // The connected message shows only on a change into connected, including the first check.
        // It clears after 10 s only if still connected; a drop clears it at once below.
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
        // Only 6-character codes get a QR; anything else hides it.
        if (kod.length != 6) {
            qrGorunum.visibility = View.GONE
            return
        }
        try {
            val cihaz = Ayarlar.cihazId(this)
            val icerik = "DORTENIA|$kod|$cihaz"
            val matris = QRCodeWriter().encode(icerik, BarcodeFormat.QR_CODE, 512, 512)
            val piksel = IntArray(512 * 512)
            for (y in 0 until 512) for (x in 0 until 512) {
                // The matrix is read as [x, y]; pixels are row-major, black modules on white.
                piksel[y * 512 + x] = if (matris[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            // RGB_565 has no alpha, so 512×512 takes 2 bytes per pixel, 512 KiB.
            val bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565)
            bmp.setPixels(piksel, 0, 512, 0, 0, 512, 512)
            qrGorunum.setImageBitmap(bmp)
            qrGorunum.visibility = View.VISIBLE
        } catch (h: Exception) {
            Log.w("DORTENIA", "QR olusturulamadi", h)
            qrGorunum.visibility = View.GONE
        }
    }

    private fun agVarMi(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        ni != null && ni.isConnected
    } catch (_: Exception) {
        // If the check fails, the device is treated as connected, so the offline text is not
        // shown.
        true
    }

    private fun moduUygula(yeni: String) {
        // Unknown values fall back to DOLDUR and CENTER_CROP.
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

    private fun videoDuvariUygula(acik: Boolean, sutun: Int, konum: Int, dilimli: Boolean = false) {
        // With dilimli the content already arrives cut per screen, so the normal layer is used and
        // nothing is cropped here.
        val cihazdaKirp = acik && !dilimli
        val videoTabaka = if (cihazdaKirp) duvarVideoA else normalVideoA
        val videoArka = if (cihazdaKirp) duvarVideoB else normalVideoB
        // Layers are swapped only when the target pair changes. The old pair is released and
        // hidden, and aktifVideo is cleared so nothing keeps pointing at a released player.
        if (videoA !== videoTabaka || videoB !== videoArka) {
            videoA.birak(); videoB.birak()
            videoA.visibility = View.GONE; videoB.visibility = View.GONE
            aktifVideo = null
            videoA = videoTabaka; videoB = videoArka
        }
        videoDuvari = acik
        // Off means 1 column at position 0. On clamps: 7 columns at position 9 becomes 5 columns
        // at position 4.
        duvarSutun = if (acik) sutun.coerceIn(2, 5) else 1
        duvarKonum = if (acik) konum.coerceIn(0, duvarSutun - 1) else 0

        // All four players are reset, so an idle pair never keeps a crop transform into its next
        // use.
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
            // Pivot is the left edge, so scaling by duvarSutun stretches rightward and the shift
            // picks the slice. With 3 columns, position 1 and width 1920: scaleX 3, translationX
            // -1920, so the middle third fills the screen.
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
        // Posted to kok so it runs on the main thread after pending layout.
        kok.post { tekEkranYonunuUygula() }
    }

    private fun yonUygula(yeni: String) {
        yon = YonMotoru.normalize(yeni)
        kok.post { tekEkranYonunuUygula() }
    }

}
