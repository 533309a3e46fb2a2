package net.dortenia.fmekran

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import portalyedek.PortalYedegi
import java.io.File
import java.time.Duration

/**
 * Başlatma örneği (varsayılan test koşusunda değil): portal yedeğini verilen veri klasörüyle
 * açar, MainActivity'yi manifestten başlatır, ana döngüyü gerçek zamanda -Dsaniye kadar döndürür
 * ve ekranda görünen her değişikliği yazar. Kod panelden onaylanır (README).
 */
@RunWith(RobolectricTestRunner::class)
class BaslatmaOrnegi {
    @Test
    fun calistir() {
        val portal = PortalYedegi(File(System.getProperty("veri", "ornek")).absoluteFile)
        val kontrol = Robolectric.buildActivity(MainActivity::class.java).setup()
        val e = kontrol.get()
        val katmanlar = listOf("eslesmeKatman" to R.id.eslesmeKatman, "bosKatman" to R.id.bosKatman,
            "sunumKatman" to R.id.sunumKatman, "resim" to R.id.resimGorunum, "kapak" to R.id.kapakGorunum,
            "videoA" to R.id.videoA, "videoB" to R.id.videoB, "web" to R.id.webGorunum, "qr" to R.id.qrGorunum)
        fun yazi(id: Int) = e.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
        var onceki = ""
        var yazilan = 0
        val bitis = System.currentTimeMillis() + (System.getProperty("saniye", "60").toLong() * 1000)
        var son = System.currentTimeMillis()
        while (System.currentTimeMillis() < bitis) {
            Thread.sleep(50)
            val simdi = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(simdi - son))
            son = simdi
            val ekran = "katmanlar=" + katmanlar.filter { e.findViewById<View>(it.second).visibility == View.VISIBLE }.joinToString(",") { it.first } +
                " kod=" + yazi(R.id.kodYazi) + " eslesme='" + yazi(R.id.eslesmeDurumYazi) + "' durum='" + yazi(R.id.durumYazi) +
                "' baslik='" + yazi(R.id.bosBaslik) + "' oynayan=" + (e.aktifMenuMedya?.ad ?: "")
            val gunluk = ShadowLog.getLogsForTag("DORTENIA")
            gunluk.drop(yazilan).forEach { println("    ${it.type} ${it.msg}" + (it.throwable?.let { h -> " ($h)" } ?: "")) }
            yazilan = gunluk.size
            if (ekran != onceki) { println("[%6.1f s] %s".format(SystemClock.uptimeMillis() / 1000.0, ekran)); onceki = ekran }
        }
        kontrol.pause().stop().destroy()
        portal.kapat()
    }
}
