package net.dortenia.fmekran

import android.app.Activity
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {

    private companion object {
        const val ETIKET = "DORTENIA"
        const val ESLESME_ARALIK = 5_000L
        const val NABIZ_ARALIK = 10_000L
        /**
         * 5 * 60,000 ms = 300,000 ms.
         */
        const val EKRAN_GORUNTUSU_ARALIK = 5 * 60_000L      // 5 dk
        const val REVIZYON_ARALIK = 15_000L
        const val SURUKLENME_ARALIK = 30_000L
        const val HATA_BEKLEME = 4_000L
        /**
         * 3,600,000 ms is one hour, the same length as GUNCELLEME_ARALIK (60 * 60,000).
         */
        const val SAAT_TAZELE_ARALIK = 3_600_000L   // 1 saat
        /**
         * 600,000 ms is ten minutes.
         */
        const val SAAT_TAZELE_SENKRON = 600_000L    // 10 dk
        const val GUNCELLEME_ARALIK = 60 * 60_000L          // 1 saat
    }

    private var kok: FrameLayout? = null
    private var duvarVideoA: AkisVideo? = null
    private var duvarVideoB: AkisVideo? = null
    private var normalVideoA: AkisVideo? = null
    private var normalVideoB: AkisVideo? = null
    @Volatile private var videoDuvari = false
    @Volatile private var webAcJeton = 0
    @Volatile private var capa = 0L                 // Duvar döngü çapası
    @Volatile private var donguSaniye = 0.0
    private var videoA: AkisVideo? = null
    private var videoB: AkisVideo? = null
    internal var webGorunum: WebView? = null

    /**
     * Built on first access so that the Activity context it receives is already attached.
     */
    private val tasarimOnbellek by lazy { TasarimOnbellek(this) }

    @Volatile private var webKopyaAcik = false
    @Volatile private var aktifWebMedya: Api.Medya? = null

    private var tekEkranSahnesi: FrameLayout? = null
    @Volatile private var tekEkranSahnesiDonuk = false

    /**
     * lateinit fields throw UninitializedPropertyAccessException if read before they are assigned.
     */
    internal lateinit var anaThread: Handler
    private lateinit var indirmeHavuz: ExecutorService
    private lateinit var hizliHavuz: ExecutorService

    @Volatile internal var akis: List<Api.Medya>? = null
    internal var indeks = 0
    private var onbellek: MedyaOnbellek? = null
    internal var menuKatmani: MenuKatmani? = null
    /**
     * AtomicBoolean allows compareAndSet, so checking and claiming the flag is one atomic step
     * across threads.
     */
    private val nabizSuruyor = AtomicBoolean(false)
    private val revizyonSuruyor = AtomicBoolean(false)
    @Volatile private var guncellemeCalisiyor = false
    /**
     * Backed by ConcurrentHashMap, so pool threads can add and remove keys without an outside
     * lock; adding a key already present returns false, and a null key throws.
     */
    private val indirmeKuyrugu: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    private var eslesmeKatman: View? = null
    private var eslesmeDurumYazi: TextView? = null
    internal var resimGorunum: ImageView? = null
    private var qrGorunum: ImageView? = null
    private var kapakGorunum: ImageView? = null
    internal var bosKatman: View? = null
    private var bosBaslik: TextView? = null
    private var bosAciklama: TextView? = null
    private var durumYazi: TextView? = null
    private var sonDurumYazisi: String? = null
    private var ayarButonu: View? = null
    private var kodYazi: TextView? = null
    private var cihazYazi: TextView? = null

    @Volatile private var eslesmeAktif = false
    @Volatile internal var yedekOynatiyor = false
    @Volatile private var yayinYukleniyor = false
    @Volatile internal var senkron = false
    @Volatile private var revizyon: String? = null
    @Volatile private var yon: String? = null
    @Volatile private var goruntuModu: String? = null
    @Volatile private var oynatmaDurumu: String? = null
    @Volatile private var sonKomutId = 0
    @Volatile private var duvarKonum = -1
    @Volatile private var duvarSutun = 1
    @Volatile private var saatFarki = 0L
    @Volatile private var saatOlculdu = false
    @Volatile private var erkenGecis = false
    @Volatile internal var kapakIstendi = false
    @Volatile internal var jeton = 0
    private var ortaAyarAcildi = false
    private var yardimciOnerildi = false
    private var sonAgDurumu: Boolean? = null
    private var baglandiMesajiAktif = false
    @Volatile private var agHataSayisi = 0               // art arda ağ hatası
    @Volatile private var kapakSayac = 0
    @Volatile private var sunumAktif = false   // slayt sunumu
    private var sunumIstenenRev: Int = 0
    @Volatile private var sunumGosterilenRev: Int = 0
    @Volatile private var sunumSorguda = false
    private var sunumHataSayisi = 0
    private var sunumKatman: FrameLayout? = null
    private var sunumResim: ImageView? = null
    private var sunumYazi: TextView? = null
    private var sunumId: String? = null
    private var sunumSayfalar: List<Api.Medya>? = null   // şu an gösterilen sunum
    private val sunumKilit = Any()
    /**
     * Deferred with lazy because filesDir needs the base context, which is not attached while
     * fields are being initialized.
     */
    private val sunumKlasoru by lazy { File(filesDir, "sunum") }
    private lateinit var sunumSorguHavuz: ExecutorService
    private lateinit var sunumIndirHavuz: ExecutorService
    @Volatile private var yenidenKuruluyor = false
    internal var aktifVideo: AkisVideo? = null   // o an oynayan video
    @Volatile internal var aktifMenuMedya: Api.Medya? = null   // oynatılan medyanın kaydı
    @Volatile internal var aktifOgeBaslangicMs: Long = 0L   // oynayan öğenin başlangıç anı
    private var baslangic = 0L
    @Volatile internal var acilmaPayiMs = 0
    @Volatile private var gorselPayiMs = 0
    @Volatile private var oynatilanAd: String? = null
    @Volatile private var islemDurumu: String? = null
    @Volatile private var atlamaPayiMs = 2000
    @Volatile private var atlamaOlcumuBekliyor = false
    private var sonAtlamaMs = 0L

    private lateinit var menuZamaniIsi: Runnable
    private lateinit var eslesmeIsi: Runnable
    private lateinit var revizyonIsi: Runnable
    private lateinit var surukleneDuzelt: Runnable
    private lateinit var saatTazele: Runnable
    private lateinit var gorselSuresiDoldu: Runnable
    private lateinit var sunumIsi: Runnable
    private lateinit var nabizIsi: Runnable
    private lateinit var ekranGoruntusuIsi: Runnable
    private lateinit var guncellemeIsi: Runnable
}
