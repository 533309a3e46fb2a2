package net.dortenia.fmekran

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EslesmeTest {
    @Test
    fun kodGosterilirOnaylaninceKatmanKalkarVeAdKaydedilir() {
        Ortam().use { o ->
            o.baslat()
            o.bekle { o.yazi(R.id.kodYazi).matches(Regex("[A-Z0-9]{6}")) && o.gorunur(R.id.qrGorunum) }
            assertEquals(o.metin(R.string.panelden_onay_bekleniyor), o.yazi(R.id.eslesmeDurumYazi))
            o.portal!!.onayla(o.yazi(R.id.kodYazi), "Giris Ekrani")
            o.bekle { !o.gorunur(R.id.eslesmeKatman) }
            o.bekle { Ayarlar.ekranAdi(o.etkinlik) == "Giris Ekrani" }
        }
    }

    @Test
    fun jetonGonderilirVe403SonrasiYenilenir() {
        Ortam().use { o ->
            o.eslestir()
            val jeton = o.portal!!.cihaz(o.cihazId())!!.getString("device_token")
            val nabiz = File(o.klasor, "nabiz/${o.cihazId()}.json")
            o.bekle(30_000) { nabiz.isFile && JSONObject(nabiz.readText()).optString("jeton") == jeton }
            // Jeton yitince portal 403 verir; oynatıcı jetonu eşleşmeden yeniden alır.
            Api.jetonSil(o.etkinlik)
            o.alan(Api, "jetonSonDeneme", 0L)   // son yenilemenin üstünden 2 dk geçmiş sayılır
            nabiz.delete()
            o.bekle(60_000) { nabiz.isFile && JSONObject(nabiz.readText()).optString("jeton") == jeton }
            assertEquals(jeton, Ayarlar.cihazJetonu(o.etkinlik))
        }
    }

    @Test
    fun yarimKalanIndirmeAralikIstegiyleSurdurulur() {
        Ortam().use { o ->
            val kaynak = ByteArray(300_000) { (it % 251).toByte() }
            File(o.klasor, "medya").mkdirs()
            File(o.klasor, "medya/v.mp4").writeBytes(kaynak)
            val hedef = File(o.klasor, "inen.mp4")
            // Parçanın ilk baytları bilerek farklı: sürdürülürse sonuç bu baytlarla başlar.
            val parca = ByteArray(100_000) { 7 }
            File(o.klasor, "inen.mp4.indiriliyor").writeBytes(parca)
            val yuzdeler = ArrayList<Int>()
            Api.indir("${Ayarlar.VARSAYILAN_SUNUCU}/medya/v.mp4", hedef, kaynak.size.toLong()) { yuzdeler.add(it) }
            val sonuc = hedef.readBytes()
            assertArrayEquals(parca, sonuc.copyOfRange(0, 100_000))
            assertArrayEquals(kaynak.copyOfRange(100_000, 300_000), sonuc.copyOfRange(100_000, 300_000))
            assertTrue(yuzdeler.first() >= 33 && yuzdeler.last() == 100)
        }
    }

    @Test
    fun beklenenBoyutuAsanParcaAtilirEksikIndirmeParcayiKorur() {
        Ortam().use { o ->
            val kaynak = ByteArray(1000) { it.toByte() }
            File(o.klasor, "m.bin").writeBytes(kaynak)
            val url = "${Ayarlar.VARSAYILAN_SUNUCU}/m.bin"
            val hedef = File(o.klasor, "m.out")
            val parca = File(o.klasor, "m.out.indiriliyor").apply { writeBytes(ByteArray(1500)) }
            Api.indir(url, hedef, 1000)
            assertArrayEquals(kaynak, hedef.readBytes())
            assertFalse(parca.exists())
            // Sunucudaki dosya beklenenden kısa: hata verir, parça sonraki deneme için kalır.
            try { Api.indir(url, File(o.klasor, "k.out"), 2000); throw AssertionError("hata bekleniyordu") }
            catch (h: Api.ApiHatasi) { assertTrue(h.message!!.startsWith("eksik indirme")) }
            assertEquals(1000, File(o.klasor, "k.out.indiriliyor").length())
        }
    }
}
