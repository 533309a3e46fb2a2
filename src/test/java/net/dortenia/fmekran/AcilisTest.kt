package net.dortenia.fmekran

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AcilisTest {
    @Test
    fun portalYokkenEslesmeKatmaniUlasilamiyorDer() {
        Ortam(portalla = false).use { o ->
            o.baslat()
            o.bekle { o.yazi(R.id.eslesmeDurumYazi) == o.metin(R.string.sunucuya_ulasilamiyor) }
            assertTrue(o.gorunur(R.id.eslesmeKatman))
        }
    }

    @Test
    fun portalYokkenKayitliYayinOynar() {
        Ortam(portalla = false).use { o ->
            val ctx = RuntimeEnvironment.getApplication()
            val m = Api.Medya("kayitli", "image", "kayitli.png", "${Ayarlar.VARSAYILAN_SUNUCU}/medya/kayitli.png", 0, 10, 0.0, "", "")
            o.resim("kayitli.png", 0xFF00AA00.toInt())
            java.io.File(o.klasor, "kayitli.png").copyTo(MedyaOnbellek(ctx).dosya(m))
            Ayarlar.yayinPaketiKaydet(ctx, """{"revision_hash":"r1","items":[{"id":"kayitli","type":"image","name":"kayitli.png","url":"${m.url}"}]}""")
            o.baslat()
            o.bekle { o.oynayan() == "kayitli.png" && o.gorunur(R.id.resimGorunum) }
            assertFalse(o.gorunur(R.id.eslesmeKatman))
        }
    }

    @Test
    fun portalaUlasilamayincaKayitliPaketCozulurYoksaHataGecer() {
        val ctx = RuntimeEnvironment.getApplication()
        try { Api.yayin(ctx); throw AssertionError("hata bekleniyordu") } catch (_: java.io.IOException) {}
        Ayarlar.yayinPaketiKaydet(ctx, """{"revision_hash":"r9","duvar_sutun":9,"items":[
            {"id":"a","type":"image","url":"u/a.jpg","display_seconds":0},
            {"id":"b","type":"image","url":""},
            {"id":"c","type":"video","url":"u/c.mp4","enabled":false},
            {"id":"d","type":"web","url":"u/d","menu_overlay":{"alanlar":[{"x":2,"font":1000}]}}]}""")
        val y = Api.yayin(ctx)
        assertEquals("r9", y.revizyon)
        assertEquals(5, y.duvarSutun)
        assertEquals(listOf("a", "d"), y.ogeler.map { it.id })
        assertEquals(1, y.ogeler[0].gosterimSaniye)
        val alan = y.ogeler[1].menuAlanlari.single()
        assertEquals(1f to 240f, alan.x to alan.yaziBoyutu)
    }
}
