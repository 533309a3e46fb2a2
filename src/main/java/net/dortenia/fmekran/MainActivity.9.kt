package net.dortenia.fmekran

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity() {

    /**
     * The display pool is separate from the prefetch pool, so the requested page is not queued
     * behind background downloads.
     */
    private val hizliHavuz: ExecutorService = Executors.newSingleThreadExecutor()
    private val indirmeHavuz: ExecutorService = Executors.newSingleThreadExecutor()
    private val sunumIndirHavuz: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    lateinit var akis: List<Api.Medya>
    @Volatile
    private lateinit var revizyon: String
    @Volatile
    private var oynatmaDurumu: String = ""
    @Volatile
    private var sunumAktif = false
    @Volatile
    private var eslesmeAktif = false
    @Volatile
    private var guncellemeCalisiyor = false
    @Volatile
    private var sunumGosterilenRev = 0
    private var sunumId = ""
    private var sunumSayfalar = emptyList<Api.Medya>()
    private var sunumIstenenRev = 0
    private var sunumHataSayisi = 0
    private val sunumKilit = Any()
    private val sunumIsi = SunumIsi()

    val anaThread = Handler(Looper.getMainLooper())
    @Volatile
    var jeton = 0
    var indeks = 0
    lateinit var bosKatman: View
    private lateinit var eslesmeKatman: View
    private lateinit var eslesmeDurumYazi: TextView
    private lateinit var kodYazi: TextView
    private lateinit var onbellek: MedyaOnbellek
    private lateinit var sunumKatman: FrameLayout
    private lateinit var sunumResim: ImageView
    private lateinit var sunumYazi: TextView

    // --- canlı sunum -------------------------------------------------------
    private fun sunumBaslat() {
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
        // Removing the callback first ensures that only one sunumIsi is ever pending.
        anaThread.removeCallbacks(sunumIsi)
        anaThread.post(sunumIsi)
    }

    private fun sunumBitir() {
        // Calling this again after the presentation has ended does nothing.
        if (!sunumAktif) return
        sunumKapat()
        jeton++
        durdur()
        indeks = -1
        oynatmaDurumuUygula(oynatmaDurumu)
    }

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
                getSunumKlasoru().listFiles()?.forEach { it.delete() }
            }
        }
    }

    private fun sunumUygula(d: Api.SunumDurumu) {
        if (!sunumAktif) return
        if (!d.aktif) { sunumBitir(); return }
        // An empty page list leaves the current session and screen as they are.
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
        // Skip a revision that is already on screen or already loading, so repeated polls during a
        // slow load do not queue duplicate work.
        if (d.rev != sunumGosterilenRev && d.rev != sunumIstenenRev) sunumGoster(d.sayfa, d.rev)
    }

    private fun sunumDosyasi(m: Api.Medya): File {
        // The file name changes when ozet changes (or url, when ozet is blank), so new content
        // under the same id never reuses an old file.
        val damga = if (m.ozet.isNotBlank()) m.ozet.take(16) else m.url.hashCode().toString()
        return File(
            getSunumKlasoru(),
            "${m.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)}_$damga.jpg",
        )
    }

    /**
     * Holding sunumKilit means a page being shown and the same page being prefetched are never
     * downloaded twice, and the folder cleanup cannot delete a file while it is prepared.
     */
    private fun sunumSayfaHazirla(m: Api.Medya): File = synchronized(sunumKilit) {
        val f = sunumDosyasi(m)
        // A boyut of zero or less means the size is unknown, so any non-empty file counts as
        // complete.
        val tamamVar = f.exists() && f.length() > 0 && (m.boyut <= 0 || f.length() == m.boyut)
        if (tamamVar) return@synchronized f
        // Eksik ya da bozuk dosyayı silip yeniden indir.
        if (f.exists()) f.delete()
        Api.indir(m.url, f, m.boyut)
        f
    }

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
                getSunumKlasoru().listFiles()?.forEach {
                    if (it.name !in gecerli && !it.name.endsWith(".indiriliyor")) it.delete()
                }
            }

            for (i in sira) {
                // This is checked before every page, so a finished or replaced session stops
                // downloading at the next page boundary.
                if (!sunumAktif || sunumId != id) return@execute
                try {
                    sunumSayfaHazirla(liste[i])
                } catch (h: Exception) {
                    Log.w(TAG, "sunum sayfası indirilemedi: ${i + 1}", h)
                }
            }
        }
    }

    private fun sunumGoster(sayfa: Int, rev: Int) {
        val liste = sunumSayfalar
        // An out-of-range page is ignored and does not touch sunumIstenenRev.
        if (sayfa !in liste.indices) return
        sunumIstenenRev = rev
        val m = liste[sayfa]
        val id = sunumId
        hizliHavuz.execute {
            val bmp = try {
                val f = sunumSayfaHazirla(m)
                olcekliResimAc(f, 1)
            } catch (h: Exception) {
                Log.w(TAG, "sunum sayfası açılamadı", h)
                null
            }
            // Views and the sunum fields are only changed on the main thread.
            anaThread.post {
                // Bu sırada başka sayfa/oturum istenmiş olabilir; onu ezmesin.
                if (!sunumAktif || sunumId != id || rev != sunumIstenenRev) return@post
                if (bmp == null) {
                    // Clearing the requested revision lets the next poll with the same rev try
                    // again.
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
        // A second call while a download runs returns at once. The flag is cleared in finally,
        // even when the download throws.
        if (guncellemeCalisiyor) return
        guncellemeCalisiyor = true
        indirmeHavuz.execute {
            try {
                Log.i(TAG, "guncelleme bulundu: $surumKodu")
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
                Log.w(TAG, "guncelleme basarisiz", h)
                durumGoster("")
            } finally {
                guncellemeCalisiyor = false
            }
        }
    }

    // Güncelleme yöntemi "elle" ise erişilebilirlik ayarlarını açmayı bir kez öner.
    private var yardimciOnerildi = false
    private fun yardimciyiOner() {
        // The prompt is shown at most once per activity instance, and only for the "elle" method.
        if (yardimciOnerildi || Guncelleme.yontem(this) != "elle") return
        yardimciOnerildi = true
        try {
            AlertDialog.Builder(this)
                .setTitle(R.string.yardimci_basligi)
                .setMessage(R.string.yardimci_mesaji)
                .setPositiveButton(R.string.ayarlari_ac) { _, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (h: Exception) { Log.w(TAG, "erisilebilirlik ayarlari acilamadi", h) }
                }
                .setNegativeButton(R.string.daha_sonra, null)
                .show()
        } catch (h: Exception) { Log.w(TAG, "otomatik guncelleme izni gosterilemedi", h) }
    }

    // --- ekran menüsü: ayarlar + sunucu adresi -----------------------------
    private fun ayarPenceresi() {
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
                val eski = Ayarlar.sunucu(this)
                Ayarlar.sunucuKaydet(this, yeni)
                // The stream and pairing state are reset only when the saved address actually
                // differs.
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

    private companion object {
        private const val TAG = "DORTENIA"
    }

    private data class Konum(val indeks: Int, val ofset: Double, val kalan: Double)
}
