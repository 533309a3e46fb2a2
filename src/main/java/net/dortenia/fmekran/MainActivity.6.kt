package net.dortenia.fmekran

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.max

class MainActivity : Activity() {

    @Volatile internal var aktifMenuMedya: Api.Medya? = null
    internal var aktifVideo: AkisVideo? = null
    private lateinit var bosAciklama: TextView
    private lateinit var bosBaslik: TextView
    internal lateinit var bosKatman: View
    @Volatile internal var jeton = 0
    internal lateinit var resimGorunum: ImageView
    @Volatile private var saatOlculdu = false
    @Volatile internal var senkron = false
    @Volatile private var sunumAktif = false
    private lateinit var videoA: AkisVideo
    internal lateinit var webGorunum: WebView
    @Volatile internal var yedekOynatiyor = false
    internal val anaThread = Handler(Looper.getMainLooper())
    @Volatile internal var akis: List<Api.Medya> = emptyList()
    internal var indeks = -1
    // Sunucu saati ile cihazin elapsedRealtime saati arasindaki fark (ms).
    @Volatile private var saatFarki: Long = 0
    // Siradaki oge icin gecisin ne kadar erken baslatilacagi (ms).
    @Volatile internal var acilmaPayiMs = 0
    @Volatile private var gorselPayiMs = 0

    private lateinit var onbellek: MedyaOnbellek

    // Gorsel gosterim suresi dolunca siradaki ogeye gec.
    private val gorselSuresiDoldu = Runnable { siradakiniOynat() }

    // Son uygulanan yayin revizyonu.
    @Volatile private var revizyon: String? = null
    // Senkron dongunun baslangic ani (sunucu saati, ms).
    @Volatile private var capa: Long = 0
    @Volatile private var donguSaniye: Double = 0.0

    private fun yayiniYukle(ilkAcilis: Boolean) {
        // Keeps overlapping refreshes from running; the finally block always clears the flag, even
        // on early return.
        if (yayinYukleniyor) return
        yayinYukleniyor = true
        try {
            val yayin = Api.yayin(this)
            // Degisiklik yoksa gereksiz is yapma (akis zaten donuyor)
            if (yayin.revizyon == revizyon && !ilkAcilis) return

            // Oynatma durumu: askidaysa/durdurulduysa yeni icerik indirmenin veya
            // akisi yeniden baslatmanin anlami yok - yalnizca durumu yansit.
            if (yayin.oynatmaDurumu != "active") {
                oynatmaDurumu = yayin.oynatmaDurumu
                // The revision is recorded so that the same paused or stopped revision is not
                // handled again on the next poll.
                revizyon = yayin.revizyon
                anaThread.post { oynatmaDurumuUygula(yayin.oynatmaDurumu) }
                return
            }
            val once = oynatmaDurumu
            oynatmaDurumu = "active"
            // On the first load oynatmaDurumu is still null, so "active" is applied here as well.
            if (once != "active") {                // askidan/durdurmadan cikis -> oynatmayi surdur
                anaThread.post { oynatmaDurumuUygula("active") }
            }

            // Ekran yonu, mod ve video duvari ayarlarini uygula.
            anaThread.post {
                yonUygula(yayin.yon); moduUygula(yayin.mod)
                videoA.post { videoDuvariUygula(yayin.videoDuvari, yayin.duvarSutun, yayin.duvarKonum, yayin.duvarDilimli) }
            }
            // senkron/capa/donguSaniye uygulanir
            senkron = yayin.senkron
            capa = yayin.capa
            donguSaniye = yayin.donguSaniye
            // The clock offset is measured only once, and only when sync is on; a failed
            // measurement is retried on the next load.
            if (senkron && !saatOlculdu) saatiHizala(5)
            if (yayin.ogeler.isEmpty()) {
                anaThread.post {
                    bosBaslik.setText(if (yayin.atanmadi) R.string.yayin_atanmadi else R.string.yayin_bekleniyor)
                    bosAciklama.setText(if (yayin.atanmadi) R.string.yayin_atanmadi_aciklama else R.string.yayin_bekleniyor_aciklama)
                }
                revizyon = yayin.revizyon
                akis = emptyList()
                anaThread.post { durdur(); if (!sunumAktif) bosKatman.visibility = View.VISIBLE }
            } else {
                // Read before akis is replaced below.
                val yayindaydi = akis.isNotEmpty()   // yayin zaten oynuyordu (degisiklik/yenileme)?

                // kucukten buyuge: ilk hazirlanan en kucuk oge olsun
                val sirali = yayin.ogeler.sortedBy { it.boyut }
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
                // A new broadcast starts at once even with items still downloading; a running one
                // keeps its old list until all downloads finish.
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
                for (m in yayin.ogeler) { if (m.cevrimdisiUrl.isNotBlank()) getTasarimOnbellek().hazirla(m) }
                // Cleanup runs only online, so cached designs survive while offline.
                if (agVarMi()) getTasarimOnbellek().temizle(yayin.ogeler)               // canliyken artik olmayani at (cevrimdisinda degil)
                if (yayindaydi) { akis = yayin.ogeler; revizyon = yayin.revizyon
                    anaThread.post { bosKatman.visibility = View.GONE; indeks = -1; siradakiniOynat() } }   // yayin degisti -> yeni sirayla yeniden baslat
                // Runs after the new list is in use, so nothing still playing from the old list is
                // removed mid-pass.
                onbellek.temizle(yayin.ogeler)
            }
        } catch (e: Exception) {
            Log.w("DORTENIA", "yayin yuklenemedi", e)
            durumGoster(if (agVarMi()) "" else getString(R.string.baglanti_yok_onbellek))
        } finally { yayinYukleniyor = false }
    }

    // Oynatma durumlari:
    //  paused  -> oynatmayi duraklat; ekran bossa askida ekranini goster
    //  stopped -> oynatmayi durdur, durduruldu ekranina don
    //  active  -> duraklatilan oynatmayi surdur ya da akisi yeniden baslat
    @Volatile private var yayinYukleniyor = false
    @Volatile private var oynatmaDurumu: String? = null   // yalniz arka plan yenileme is parcacigindan yazilir

    private fun oynatmaDurumuUygula(durum: String) {
        // Cancelled before the sunumAktif check, so a stale image timer never advances while a
        // presentation is shown.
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
                jeton++; durdur()
                findViewById<View>(R.id.yuklemeDonen).visibility = View.GONE
                bosBaslik.setText(R.string.yayin_durduruldu)
                bosAciklama.setText(R.string.yayin_durduruldu_aciklama)
                bosKatman.visibility = View.VISIBLE
            }
            else -> {                                  // active
                try { webGorunum.onResume() } catch (_: Exception) {}
                findViewById<View>(R.id.yuklemeDonen).visibility = View.VISIBLE
                if (aktifVideo != null) { bosKatman.visibility = View.GONE; aktifVideo?.devamEt() }
                else if (resimGorunum.visibility == View.VISIBLE && aktifMenuMedya != null) {
                    bosKatman.visibility = View.GONE
                    // The image's full display time restarts, never less than 1 s: a
                    // gosterimSaniye of 0 waits 1000 ms.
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
            // A video with unknown length gets a 0 s slot, so senkronKonum never lands on it.
            if (m.sureSaniye > 0.0) m.sureSaniye else 0.0
        } else {
            if (m.gosterimSaniye > 0) m.gosterimSaniye.toDouble() else 10.0
        }

    // Dongude hangi ogede, ne kadar gecildigi ve ne kadar kaldigi (sn). Senkron degilse ya da akis bossa null.
    private fun senkronKonum(ileriMs: Long = 0L): Konum? {
        val liste = akis
        if (!senkron || donguSaniye <= 0.0 || liste.isEmpty()) return null
        // Kotlin's % keeps the sign of the dividend, so a capa later than the server clock gives a
        // negative value; the next line moves it into [0, donguSaniye). Example: 25000 ms past
        // capa with a 20 s loop gives 25.0 % 20 = 5.0 s.
        var konum = (sunucuSimdi() + ileriMs - capa) / 1000.0 % donguSaniye
        if (konum < 0.0) konum += donguSaniye
        var toplam = 0.0
        for (i in liste.indices) {
            val sn = ogeSuresi(liste[i])
            // Returns the item index, seconds already elapsed in it and seconds left. Example:
            // durations 10 and 5 with konum 12 give index 1, 2 s elapsed, 3 s left.
            if (konum < toplam + sn) return Konum(i, konum - toplam, toplam + sn - konum)
            toplam += sn
        }
        // Reached when the item durations add up to less than donguSaniye, for example videos with
        // unknown length counting as 0 s; the tail of the loop then maps to item 0.
        return Konum(0, 0.0, ogeSuresi(liste[0]))
    }

    // Ogenin acilmasi icin ayrilan erken baslatma payi (ms); harici ogeler icin yok.
    private fun acilmaPayi(m: Api.Medya): Long =
        if (m.harici) 0L else if (m.video) acilmaPayiMs.toLong() else gorselPayiMs.toLong()

    // Mevcut oge bitmek uzereyse siradakinin acilma payi kadar ileriye bakilir.
    private fun ileriPay(): Long {
        val l = akis; val k = senkronKonum() ?: return 0
        if (l.isEmpty()) return 0
        val ac = acilmaPayi(l[(k.indeks + 1) % l.size])
        // Looks ahead only within the next item's lead time plus an 80 ms margin. Example: ac =
        // 500 ms and 0.55 s left gives 550 <= 580, so the result is 500.
        return if (ac > 0 && k.kalan * 1000 <= ac + 80) ac else 0
    }

    // Gecise kadar beklenecek sure (ms): kalan sureden siradakinin acilma payi dusulur, en az enAz.
    private fun gecisBekle(kalanSn: Double, enAz: Long): Long {
        val liste = akis
        // Uses the locally playing indeks, not the synchronized position, to pick the next item.
        val erken = if (liste.isNotEmpty()) acilmaPayi(liste[(indeks + 1) % liste.size]) else 0L
        // Example: 3.2 s left and a 500 ms lead give 2700 ms; enAz is the floor when the lead
        // exceeds the time left.
        return max(enAz, (1000 * kalanSn).toLong() - erken)
    }

    // Sunucu ile saat farkini olc ve kaydet.
    private fun saatiHizala(orneklem: Int = 5) {
        val fark = Api.saatFarki(this, orneklem)
        if (fark != null) {
            // The offset is only replaced on success; a null result keeps the previous offset.
            saatFarki = fark
            saatOlculdu = true
            Log.i("DORTENIA", "saat farki: $fark ms")
        }
    }

}
