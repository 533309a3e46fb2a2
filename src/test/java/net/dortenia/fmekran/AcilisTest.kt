package net.dortenia.fmekran

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
