/*
 * Plain unit tests of YonMotoru.hesapla: a command that disagrees with the screen's shape turns
 * the scene by ±90 degrees and swaps its size. Matching, automatic, unknown and wall cases do not
 * rotate.
 */
package net.dortenia.fmekran

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class YonMotoruTest {
    @Test
    fun komutVeEkranUyusmazsaSahneDoner() {
        val d = YonMotoru.hesapla("dikey", 1920, 1080, false)
        assertEquals("portrait_right", d.komut)
        assertEquals(90f, d.derece)
        // A 1920x1080 screen turned for portrait gives a 1080x1920 scene.
        assertEquals(1080 to 1920, d.sahneGenislik to d.sahneYukseklik)
        assertEquals(-90f, YonMotoru.hesapla("portrait_left", 1920, 1080, false).derece)
        assertEquals(90f, YonMotoru.hesapla("yatay", 1080, 1920, false).derece)
    }

    @Test
    fun uyusanYonOtomatikVeDuvarDonmez() {
        assertFalse(YonMotoru.hesapla("landscape", 1920, 1080, false).donmeli)
        assertFalse(YonMotoru.hesapla("portrait", 1920, 1080, true).donmeli)
        assertFalse(YonMotoru.hesapla("bilinmeyen", 1920, 1080, false).donmeli)
        assertEquals("otomatik", YonMotoru.normalize(null))
    }
}
