package net.dortenia.fmekran

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.ExecutorService

class MainActivity : Activity() {
    private lateinit var normalVideoA: AkisVideo
    private lateinit var normalVideoB: AkisVideo
    private lateinit var kapakGorunum: android.widget.ImageView
    lateinit var resimGorunum: ImageView
    lateinit var bosKatman: View
    private lateinit var kok: FrameLayout
    private lateinit var tekEkranSahnesi: FrameLayout
    private lateinit var eslesmeKatman: View
    private lateinit var eslesmeDurumYazi: TextView
    private lateinit var kodYazi: TextView
    private lateinit var qrGorunum: android.widget.ImageView
    lateinit var anaThread: Handler
    private lateinit var indirmeHavuz: ExecutorService
    private lateinit var hizliHavuz: ExecutorService
    private lateinit var eslesmeIsi: Runnable
    private lateinit var onbellek: MedyaOnbellek

    @Volatile var akis: List<Api.Medya> = emptyList()
    var indeks = 0
    @Volatile var senkron = false
    @Volatile private var revizyon = ""
    @Volatile private var eslesmeAktif = false
    @Volatile private var yon = ""
    @Volatile private var goruntuModu = ""
    @Volatile private var videoDuvari = false
    @Volatile private var tekEkranSahnesiDonuk = false
    @Volatile private var oynatilanAd = ""

    @Volatile private var sonKomutId = 0
    @Volatile private var yenidenKuruluyor = false

    private fun tekEkranYonunuUygula() {
        val ekranW = kok.width
        val ekranH = kok.height
        // Before the first layout pass the size is 0, so nothing is applied.
        if (ekranW <= 0 || ekranH <= 0) return
        val sonuc = YonMotoru.hesapla(yon, ekranW, ekranH, videoDuvari)
        yon = sonuc.komut
        tekEkranSahnesiDonuk = sonuc.donmeli
        tekEkranSahnesi.layoutParams = (tekEkranSahnesi.layoutParams as FrameLayout.LayoutParams).apply {
            width = if (sonuc.donmeli) sonuc.sahneGenislik else FrameLayout.LayoutParams.MATCH_PARENT
            height = if (sonuc.donmeli) sonuc.sahneYukseklik else FrameLayout.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }
        // The pivot is set to the centre of the scene size, so rotation turns the scene in place.
        tekEkranSahnesi.pivotX = sonuc.sahneGenislik / 2f
        tekEkranSahnesi.pivotY = sonuc.sahneYukseklik / 2f
        tekEkranSahnesi.rotation = sonuc.derece
        // A rotated scene forces stretch on both players and both images.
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
            // -1 means nothing is selected.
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
        // Ids of zero or below are ignored, and so is the id handled last in this process.
        if (komutId <= 0 || komutId == sonKomutId) return
        val tercih = getSharedPreferences("dortenia_173", MODE_PRIVATE)
        // A command already stored as run (e.g. before a restart) is only acknowledged again.
        if (komutId == tercih.getInt("son_komut", 0)) {
            sonKomutId = komutId
            indirmeHavuz.execute { try { Api.komutSonucu(this, komutId, true, "Komut uygulandı") } catch (e: Exception) {} }
            return
        }
        // commit() writes synchronously, so the id is stored as run before the command starts;
        // after a restart the check above only acknowledges it.
        tercih.edit().putInt("son_komut", komutId).commit()
        sonKomutId = komutId
        indirmeHavuz.execute {
            try {
                when (komut) {
                    "sync_now" -> {
                        Api.komutSonucu(this, komutId, true, "Yayın değişikliği alındı")
                    }
                    "clear_cache" -> {
                        onbellek.temizle(emptyList())
                        revizyon = ""
                        Api.komutSonucu(this, komutId, true, "Medya önbelleği temizlendi")
                        yayiniYukle(true)
                    }
                    "restart" -> {
                        Api.komutSonucu(this, komutId, true, "Uygulama yeniden başlatılıyor")
                        anaThread.post {
                            // This guards against recreating an activity that is finishing or
                            // destroyed, and against a second restart posted before the first
                            // takes effect.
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
                // The in-memory id is cleared after a failure so that a later delivery of the same
                // id is not dropped by the first check.
                sonKomutId = 0
            }
        }
    }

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
                    // While offline with a cached package, the pairing screen stays hidden, cached
                    // content is loaded, and the code request is retried every 4 s.
                    anaThread.postDelayed({ kodAlVeBasla() }, 4000)
                    indirmeHavuz.execute { yayiniYukle(true) }
                } else {
                    anaThread.post {
                        eslesmeKatman.visibility = View.VISIBLE
                        eslesmeDurumYazi.text = getString(R.string.sunucuya_ulasilamiyor)
                    }
                    anaThread.postDelayed({ kodAlVeBasla() }, 4000)
                }
                // On failure, the broadcast load below is skipped.
                return@execute
            }
            indirmeHavuz.execute { yayiniYukle(true) }
        }
        // This runs right after queuing the request and does not wait for its result. Removing
        // eslesmeIsi first keeps only one copy pending, even though every retry calls this again.
        anaThread.post { anaThread.removeCallbacks(eslesmeIsi); anaThread.postDelayed(eslesmeIsi, 5000) }
    }

    private fun eslesmeUygula(e: Api.Eslesme) {
        val oncekiDurum = eslesmeAktif
        eslesmeAktif = e.aktif
        if (e.aktif) {
            eslesmeKatman.visibility = View.GONE
            qrGorunum.visibility = View.GONE
            // A blank name never overwrites the saved one.
            if (e.ekranAdi.isNotBlank()) Ayarlar.ekranAdiKaydet(this, e.ekranAdi)
            // The broadcast is loaded only when the screen changes from inactive to active, not on
            // every repeated active result.
            if (!oncekiDurum) indirmeHavuz.execute { yayiniYukle(true) }
        } else {
            eslesmeKatman.visibility = View.VISIBLE
            kodYazi.text = if (e.kod.isBlank()) "------" else e.kod
            qrGoster(e.kod)
            eslesmeDurumYazi.text = getString(R.string.panelden_onay_bekleniyor)
        }
    }

}
