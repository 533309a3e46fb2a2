package net.dortenia.fmekran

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
        val o = Ortam(portalla = false)
        try {
            o.baslat()
            o.bekle { o.yazi(R.id.eslesmeDurumYazi) == o.metin(R.string.sunucuya_ulasilamiyor) }
            assertTrue(o.gorunur(R.id.eslesmeKatman))
        } finally { o.kapat() }
    }

    @Test
    fun portalYokkenKayitliYayinOynar() {
        val o = Ortam(portalla = false)
        try {
            val ctx = RuntimeEnvironment.getApplication()
            val m = Api.Medya("kayitli", "image", "kayitli.png", "${Ayarlar.VARSAYILAN_SUNUCU}/medya/kayitli.png", 0, 10, 0.0, "", "")
            o.resim("kayitli.png", 0xFF00AA00.toInt())
            java.io.File(o.klasor, "kayitli.png").copyTo(MedyaOnbellek(ctx).dosya(m))
            Ayarlar.yayinPaketiKaydet(ctx, """{"revision_hash":"r1","items":[{"id":"kayitli","type":"image","name":"kayitli.png","url":"${m.url}"}]}""")
            o.baslat()
            o.bekle { o.oynayan() == "kayitli.png" && o.gorunur(R.id.resimGorunum) }
            assertFalse(o.gorunur(R.id.eslesmeKatman))
        } finally { o.kapat() }
    }
}
