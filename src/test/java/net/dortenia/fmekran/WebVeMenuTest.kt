/*
 * Robolectric tests for web, YouTube and price-overlay items: each test publishes a broadcast
 * through Ortam, pairs the device, then polls the shadowed WebView or the MenuKatmani view until
 * the expected load or drawing shows up. The price tests capture text with a Canvas subclass whose
 * drawText override records every string, so the assertions compare exactly what the overlay drew
 * and in what order.
 */
package net.dortenia.fmekran

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.ConnectivityManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebVeMenuTest {
    private val kok = Ayarlar.VARSAYILAN_SUNUCU

    @Test
    fun webVeYoutubeOgeleriWebGorunumundeAcilir() {
        Ortam().use { o ->
            o.yayin("""{"id":"w","type":"web","name":"w","url":"$kok/sayfa.html","display_seconds":5}""",
                """{"id":"y","type":"youtube","name":"y","url":"https://youtu.be/abc_DEF-1","display_seconds":5}""")
            o.eslestir()
            val web = o.gorunum<WebView>(R.id.webGorunum)
            val adresler = LinkedHashSet<String>()
            // The shadow keeps only the last loaded URL, so each poll adds the current one to an
            // ordered set. The wait ends once three distinct addresses have been seen.
            o.bekle(30_000) { shadowOf(web).lastLoadedUrl?.let { adresler.add(it) }; adresler.size >= 3 }
            assertTrue(adresler.toString(), "$kok/sayfa.html" in adresler)
            // A youtu.be short link must open as an embed address with autoplay and mute;
            // startsWith allows further query parameters after them.
            assertTrue(adresler.toString(), adresler.any { it.startsWith("https://www.youtube.com/embed/abc_DEF-1?autoplay=1&mute=1") })
        }
    }

    @Test
    fun cevrimdisindaTasarimKopyasiAcilir() {
        Ortam().use { o ->
            val html = "<html><body><canvas id=\"t\"></canvas>" + "x".repeat(300) + "</body></html>"
            o.yaz("tasarim/1.html", html)
            o.yayin("""{"id":"t","type":"web","name":"t","url":"$kok/tasarim-goster.php?id=1","cevrimdisi_url":"$kok/tasarim/1.html","display_seconds":5}""")
            o.eslestir()
            val web = o.gorunum<WebView>(R.id.webGorunum)
            o.bekle { shadowOf(web).lastLoadedUrl == "$kok/tasarim-goster.php?id=1" }
            val cm = o.etkinlik.getSystemService(ConnectivityManager::class.java)
            // Clearing the active network info makes the shadowed ConnectivityManager report no
            // connection. The page must then come from the stored HTML through
            // loadDataWithBaseURL, with the server root as base.
            shadowOf(cm).setActiveNetworkInfo(null)
            o.bekle(30_000) { shadowOf(web).lastLoadDataWithBaseURL?.data == html }
            assertEquals("$kok/", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        }
    }

    @Test
    fun fiyatKatmaniOgeninUstundeBicimliCizilir() {
        Ortam().use { o ->
            val alan = ""","menu_overlay":{"alanlar":[{"id":"f","tur":"fiyat","fiyat":12.5,"para":"TRY","bicim":"{fiyat} {para}","x":0.1,"y":0.1,"w":0.5,"h":0.2}]}"""
            o.yayin(o.resimOgesi("menu", ekstra = alan))
            o.eslestir()
            val katman = o.gorunum<MenuKatmani>(R.id.menuKatmani)
            // The nonzero-width condition matters because Bitmap.createBitmap throws for a zero
            // width or height.
            o.bekle { o.oynayan() == "menu.png" && o.gorunur(R.id.menuKatmani) && katman.width > 0 }
            val yazilar = ArrayList<String>()
            katman.draw(object : Canvas(Bitmap.createBitmap(katman.width, katman.height, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { yazilar.add(text); super.drawText(text, x, y, paint) }
            })
            // 12.5 TRY with the format "{fiyat} {para}" must be drawn once, with two decimals
            // after a comma and the lira sign.
            assertEquals(listOf("12,50 ₺"), yazilar)
        }
    }

    @Test
    fun fiyatBicimleriParaSimgeleriVeZamanAraligi() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        fun alan(id: String, fiyat: Double, para: String, bicim: String, bas: Double = 0.0, bitis: Double = 0.0) =
            Api.MenuAlani(id, "fiyat", "", "Cay", fiyat, para, 0f, 0f, 0.5f, 0.2f, 40f, "#FFFFFFFF", "#00000000",
                "#00000000", "duz", 0f, 1f, 700, false, "right", bicim, "yok", 0.7, bas, bitis)
        val katman = MenuKatmani(ctx).apply { layout(0, 0, 1920, 1080) }
        katman.medyayiAyarla(Api.Medya("m", "image", "m.png", "u", 0, 10, 0.0, "", "", listOf(
            alan("a", 15.0, "TRY", "tl"), alan("b", 9.99, "USD", "once"), alan("c", 3.5, "EUR", "sonra", bitis = 3.0),
            alan("d", 7.0, "XYZ", "{urun}: {fiyat} {para}", bas = 5.0))))
        fun cizilen(sn: Double): List<String> {
            katman.zamaniAyarla(sn)
            val yazilar = ArrayList<String>()
            katman.draw(object : Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { yazilar.add(text) }
            })
            return yazilar
        }
        // At 1 s, item c (ending at 3 s) is drawn and d (starting at 5 s) is not; at 6 s it is the
        // reverse. Items a and b, whose bounds are both 0, appear at both times. Whole prices lose
        // their decimals: "tl" gives "15 TL", "once" gives "$ 9,99", "sonra" gives "3,50€", and
        // the unknown code XYZ is printed as is.
        assertEquals(listOf("15 TL", "$ 9,99", "3,50€"), cizilen(1.0))
        assertEquals(listOf("15 TL", "$ 9,99", "Cay: 7 XYZ"), cizilen(6.0))
    }
}
