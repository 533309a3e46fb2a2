package net.dortenia.fmekran

import android.widget.ImageView
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.io.File

@RunWith(RobolectricTestRunner::class)
class YayinTest {
    /**
     * Names in the cached media folder; the !! fails the test if that folder does not exist.
     */
    private fun medyaDosyalari(o: Ortam) = File(o.etkinlik.filesDir, "medya").list()!!.toSet()

    @Test
    fun ogelerIndirilirIlerlemeGorunurSirayleOynar() {
        Ortam().use { o ->
            o.resim("medya/v.mp4", 0xFF000000.toInt(), 400, 400)
            o.yayin(o.resimOgesi("a"), o.resimOgesi("b", 0xFF993366.toInt()),
                """{"id":"v","type":"video","name":"v.mp4","url":"${Ayarlar.VARSAYILAN_SUNUCU}/medya/v.mp4","duration_seconds":2}""")
            o.baslat()
            val durumlar = o.kayit(R.id.durumYazi)
            o.bekle { o.yazi(R.id.kodYazi).length == 6 && o.yazi(R.id.kodYazi) != "------" }
            o.ilerle(11_000)   // "internete bağlandı" yazısı 10 sn sürer, ilerleme ondan sonra görünür
            // Approval marks the device record active and issues its device token.
            o.portal!!.onayla(o.yazi(R.id.kodYazi), "Salon")
            val oynayanlar = LinkedHashSet<String>()
            // Collects each distinct file seen playing until all three items, the video included,
            // have played.
            o.bekle(60_000) { o.oynayan()?.let { oynayanlar.add(it) }; oynayanlar.size == 3 }
            assertTrue(durumlar.toString(), durumlar.any { it.startsWith("v.mp4 indiriliyor") })
            assertTrue(o.gorunur(R.id.videoA) || o.gorunur(R.id.resimGorunum))
            assertFalse(o.gorunur(R.id.bosKatman))
            val nabiz = File(o.klasor, "nabiz/${o.cihazId()}.json")
            // The portal writes every heartbeat body into this file, so current_media must name a
            // played item and screen_width must be set.
            o.bekle(20_000) { nabiz.isFile && JSONObject(nabiz.readText()).optString("current_media") in oynayanlar }
            assertTrue(JSONObject(nabiz.readText()).getInt("screen_width") > 0)
        }
    }

    @Test
    fun inmeyenOgeninYerineHazirOlanOynarBosVeAtanmamisYayinGosterilir() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("hazir", saniye = 2), o.resimOgesi("eksik", null, saniye = 2))
            o.eslestir()
            o.bekle { o.oynayan() == "hazir.png" }
            // "eksik" inemez; sırası gelince hazır öge yedek olarak oynar.
            o.bekle(20_000) { o.etkinlik.yedekOynatiyor }
            assertEquals("hazir.png", o.oynayan())
            val eskiDosyalar = medyaDosyalari(o)
            o.yayin(o.resimOgesi("yeni", saniye = 2))
            o.bekle(40_000) { o.oynayan() == "yeni.png" }
            // Listeden çıkan dosyalar önbellekten silinir.
            assertTrue(eskiDosyalar.isNotEmpty() && medyaDosyalari(o).none { it in eskiDosyalar })
            // An empty item list must show the waiting-for-broadcast title. Deleting yayin.json
            // then makes the portal answer with atanmadi, and the unassigned title must appear.
            o.yayin()
            o.bekle(40_000) { o.gorunur(R.id.bosKatman) && o.yazi(R.id.bosBaslik) == o.metin(R.string.yayin_bekleniyor) }
            File(o.klasor, "yayin.json").delete()
            o.bekle(40_000) { o.yazi(R.id.bosBaslik) == o.metin(R.string.yayin_atanmadi) }
        }
    }

    @Test
    fun portalDurdurmaDuraklatmaVeSurdurmeyiYansitir() {
        Ortam().use { o ->
            val oge = o.resimOgesi("a", saniye = 30)
            o.yayin(oge)
            o.eslestir()
            o.bekle { o.gorunur(R.id.resimGorunum) }
            // ust adds fields at the broadcast's top level. Each playback_state value must show
            // its own empty-layer title, and active brings the image back.
            o.yayin(oge, ust = "\"playback_state\":\"stopped\"")
            o.bekle(40_000) { o.gorunur(R.id.bosKatman) && o.yazi(R.id.bosBaslik) == o.metin(R.string.yayin_durduruldu) }
            assertFalse(o.gorunur(R.id.resimGorunum))
            o.yayin(oge, ust = "\"playback_state\":\"paused\"")
            o.bekle(40_000) { o.yazi(R.id.bosBaslik) == o.metin(R.string.yayin_askida) }
            o.yayin(oge, ust = "\"playback_state\":\"active\"")
            o.bekle(40_000) { o.gorunur(R.id.resimGorunum) && !o.gorunur(R.id.bosKatman) }
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun dikeyKomutYatayEkraniDondururVeSigdirmeModuUygulanir() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("a"), ust = "\"orientation\":\"portrait\",\"fit\":\"sigdir\"")
            o.eslestir()
            val sahne = o.gorunum<android.view.View>(R.id.tekEkranSahnesi)
            o.bekle { sahne.rotation == 90f }
            assertEquals(ImageView.ScaleType.FIT_XY, o.gorunum<ImageView>(R.id.resimGorunum).scaleType)
            o.yayin(o.resimOgesi("a"), ust = "\"orientation\":\"landscape\",\"fit\":\"sigdir\"")
            o.bekle(40_000) { sahne.rotation == 0f }
            o.bekle { o.gorunum<ImageView>(R.id.resimGorunum).scaleType == ImageView.ScaleType.FIT_CENTER }
            assertEquals(AkisVideo.Mod.SIGDIR, o.gorunum<AkisVideo>(R.id.videoA).mod)
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    fun videoDuvariKendiDiliminiKirpar() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("a"), ust = "\"video_duvari\":true,\"duvar_sutun\":3,\"duvar_konum\":1")
            o.eslestir()
            val resim = o.gorunum<ImageView>(R.id.resimGorunum)
            // With three columns and position 1, the image must be stretched to three times its
            // width and moved left by exactly one view width.
            o.bekle { resim.scaleX == 3f && resim.width > 0 && resim.translationX == -resim.width.toFloat() }
            assertEquals(ImageView.ScaleType.FIT_XY, resim.scaleType)
        }
    }

    @Test
    fun senkronYayinPortalSaatineGoreOgeSecer() {
        Ortam().use { o ->
            // 100 sn'lik döngünün 60. saniyesi: ikinci öge (50-100 sn) oynamalı.
            val capa = System.currentTimeMillis() - 60_000
            o.yayin(o.resimOgesi("bir", saniye = 50), o.resimOgesi("iki", saniye = 50),
                ust = "\"senkron\":true,\"capa\":$capa,\"dongu_saniye\":100")
            o.eslestir()
            // "bir" 50 sn gösterilir; 40 sn içinde "iki"ye yalnız senkron konum geçirebilir.
            o.bekle(40_000) { o.oynayan() == "iki.png" }
        }
    }

    @Test
    fun yeniRevizyonYayiniYenidenYukler() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("eski", saniye = 60))
            o.eslestir()
            o.bekle { o.oynayan() == "eski.png" }
            // The portal's revision_hash is the SHA-1 of yayin.json's text, so a different item
            // yields a new hash, and the player must switch without pairing again.
            o.yayin(o.resimOgesi("yeni", saniye = 60))
            o.bekle(40_000) { o.oynayan() == "yeni.png" }
        }
    }

    @Test
    fun kaymaDuzeltmesiBuyukSapmadaAtlarKucukSapmadaHiziDegistirir() {
        // Runs without the portal and calls senkronDuzelt directly. The media3 stub player only
        // needs the file to exist to become ready.
        Ortam(portalla = false).use { o ->
            val e = o.baslat()
            val v = o.gorunum<AkisVideo>(R.id.videoA)
            v.oynat(File(e.filesDir, "v.mp4").apply { writeBytes(ByteArray(10)) }.path)
            o.bekle { v.oynuyorMu() }
            e.aktifVideo = v
            o.ilerle(4_000)   // son atlamanın üstünden 4 sn geçmiş olsun
            // 5 sn geride: öğrenilmiş atlama payı (150 ms) kadar ileriye atlar.
            e.senkronDuzelt(MainActivity.Konum(0, 5.0, 5.0), false)
            // 5150 is the 5.0 s target plus the 150 ms margin; seekTo on the stub player sets its
            // position base directly.
            assertEquals(5150, v.konumMs())
            // 4 sn dolmadan ikinci büyük sapmada atlanmaz, hız en çok %3 artırılır.
            e.senkronDuzelt(MainActivity.Konum(0, 10.0, 5.0), false)
            val once = v.konumMs()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            // The stub player's position grows by elapsed time times speed, so 1000 ms of looper
            // time reading as 1030 ms pins the speed at exactly 1.03.
            assertEquals(1030, v.konumMs() - once)
        }
    }
}
