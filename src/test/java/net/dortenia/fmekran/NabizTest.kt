package net.dortenia.fmekran

import android.graphics.BitmapFactory
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NabizTest {
    private fun sonuc(o: Ortam): JSONObject? = o.portal!!.cihaz(o.cihazId())?.optJSONObject("son_komut_sonucu")

    @Test
    fun cihazKomutlariUygulanirVeBirKezYanitlanir() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("a", saniye = 60))
            o.eslestir()
            o.bekle { o.oynayan() == "a.png" }
            val p = o.portal!!
            val dosya = File(o.etkinlik.filesDir, "medya").listFiles()!!.single().apply { setLastModified(1000) }
            val temizle = p.komutEkle(o.cihazId(), "clear_cache")
            o.bekle(30_000) { sonuc(o)?.optInt("command_id") == temizle && dosya.isFile && dosya.lastModified() > 1000 }
            assertEquals("completed", sonuc(o)!!.getString("status"))
            val bilinmeyen = p.komutEkle(o.cihazId(), "ekrani_kapat")
            o.bekle(30_000) { sonuc(o)?.optInt("command_id") == bilinmeyen }
            assertEquals("failed", sonuc(o)!!.getString("status"))
            // Yeniden başlatmadan önce çalıştırılmış sayılan komut yalnız yanıtlanır, yeniden çalışmaz.
            o.etkinlik.getSharedPreferences("dortenia_173", 0).edit().putInt("son_komut", bilinmeyen + 1).commit()
            dosya.setLastModified(1000)
            assertEquals(bilinmeyen + 1, p.komutEkle(o.cihazId(), "clear_cache"))
            o.bekle(30_000) { sonuc(o)?.optInt("command_id") == bilinmeyen + 1 }
            assertEquals("Komut uygulandı", sonuc(o)!!.getString("message"))
            assertEquals(1000, dosya.lastModified())
            val eski = o.etkinlik
            val yeniden = p.komutEkle(o.cihazId(), "restart")
            o.bekle(30_000) { sonuc(o)?.optInt("command_id") == yeniden && o.kontrol.get() !== eski }
            o.bekle(30_000) { o.oynayan() == "a.png" }
        }
    }

    @Test
    fun kaldirilanEkranYeniKodlaEslesmeyeDonerCokmeRaporuNabizlaGider() {
        Ortam().use { o ->
            o.eslestir()
            val eskiKod = o.yazi(R.id.kodYazi)
            CokmeKoruyucu.kur(o.etkinlik)
            o.etkinlik.getSharedPreferences("cokme", 0).edit().putString("ozet", "deneme hatasi").putLong("an", 1234).commit()
            val nabiz = File(o.klasor, "nabiz/${o.cihazId()}.json")
            o.bekle(30_000) { nabiz.isFile && JSONObject(nabiz.readText()).optString("video_error") == "deneme hatasi" }
            o.bekle { CokmeKoruyucu.bekleyenRapor(o.etkinlik) == null }
            val yazilar = o.kayit(R.id.eslesmeDurumYazi)
            o.portal!!.kaldir(o.cihazId())
            o.bekle(30_000) { o.gorunur(R.id.eslesmeKatman) && o.yazi(R.id.kodYazi).length == 6 && o.yazi(R.id.kodYazi) != "------" }
            assertTrue(yazilar.toString(), o.metin(R.string.ekran_kaldirildi) in yazilar)
            assertNotEquals(eskiKod, o.yazi(R.id.kodYazi))
        }
    }

    @Test
    fun ekranGoruntusuEkrandakiniJpegOlarakGonderir() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("kirmizi", Color.RED, saniye = 120))
            o.eslestir()
            o.bekle { o.oynayan() == "kirmizi.png" }
            val jpeg = File(o.klasor, "ekran/${o.cihazId()}.jpg")
            o.bekle(90_000) { jpeg.isFile }
            val b = BitmapFactory.decodeFile(jpeg.path)
            assertEquals(o.etkinlik.window.decorView.width, b.width)
            val p = b.getPixel(b.width / 2, b.height / 2)
            assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60)
        }
    }

    @Test
    fun canliSunumIstenenSayfayiGosterirKapanincaYayinaDoner() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("a", saniye = 120))
            val sayfalar = listOf(Color.BLUE, Color.GREEN).mapIndexed { i, renk ->
                """{"id":"s$i","url":"${Ayarlar.VARSAYILAN_SUNUCU}/sunum/$i.png","boyut":${o.resim("sunum/$i.png", renk)},"ozet":"o$i"}"""
            }
            o.eslestir()
            o.bekle { o.oynayan() == "a.png" }
            o.yaz("sunum.json", """{"id":"toplanti","rev":1,"sayfa":1,"sayfalar":[${sayfalar.joinToString(",")}]}""")
            val resim = o.gorunum<android.widget.ImageView>(R.id.sunumResim)
            o.bekle(30_000) { o.gorunur(R.id.sunumKatman) && resim.drawable != null && !o.gorunur(R.id.sunumYazi) }
            val bmp = (resim.drawable as android.graphics.drawable.BitmapDrawable).bitmap
            assertEquals(Color.GREEN, bmp.getPixel(1, 1))
            // Öbür sayfa arka planda önden indirilir.
            o.bekle { File(o.etkinlik.filesDir, "sunum").list()!!.size == 2 }
            File(o.klasor, "sunum.json").delete()
            o.bekle(30_000) { !o.gorunur(R.id.sunumKatman) && o.gorunur(R.id.resimGorunum) }
        }
    }
}
