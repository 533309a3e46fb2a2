package net.dortenia.fmekran

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArayuzTest {
    private fun ayarBilgisi(): String? {
        val d = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
        val kutu = d.findViewById<ViewGroup>(android.R.id.custom)?.getChildAt(0) as? ViewGroup ?: return null
        return (kutu.getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun uzunBasisAyarlariAcarOnbellekTemizlenirTuslarDaAcar() {
        Ortam().use { o ->
            o.yayin(o.resimOgesi("a", saniye = 60))
            o.eslestir("Vitrin 1")
            o.bekle { o.oynayan() == "a.png" }
            o.gorunum<android.view.View>(R.id.ayarButonu).performLongClick()
            o.ilerle(200)
            val bilgi = ayarBilgisi()!!
            for (parca in listOf("1.0 (1)", "güncelleme: elle onay", o.cihazId(), "Vitrin 1", "0 MB")) assertTrue(bilgi, parca in bilgi)
            val dosya = File(o.etkinlik.filesDir, "medya").listFiles()!!.single().apply { setLastModified(1000) }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            o.bekle { dosya.isFile && dosya.lastModified() > 1000 }
            ShadowDialog.reset()
            o.etkinlik.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
            // Kaydet başka bir adresi yazmaz: adres sabittir, eşleşme sürer.
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            (d.findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(2)
                .let { (it as android.widget.EditText).setText("https://baska.example") }
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            o.ilerle(200)
            assertEquals(Ayarlar.VARSAYILAN_SUNUCU, Ayarlar.sunucu(o.etkinlik))
            assertFalse(o.gorunur(R.id.eslesmeKatman))
            ShadowDialog.reset()
            // OK tuşu 3 sn basılı tutulunca bir kez açılır.
            for (an in listOf(0L, 1000L, 3000L, 3500L))
                o.etkinlik.dispatchKeyEvent(KeyEvent(0, an, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, if (an == 0L) 0 else 1))
            assertEquals(1, ShadowDialog.getShownDialogs().size)
        }
    }

    @Test
    fun baglantiKopuncaVeDonunceDurumYazisiDegisir() {
        Ortam().use { o ->
            o.eslestir()
            val cm = shadowOf(o.etkinlik.getSystemService(ConnectivityManager::class.java))
            val ag = o.etkinlik.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
            o.ilerle(11_000)
            cm.setActiveNetworkInfo(null)
            o.bekle(15_000) { o.gorunur(R.id.durumYazi) && o.yazi(R.id.durumYazi) == o.metin(R.string.baglanti_yok_onbellek) }
            cm.setActiveNetworkInfo(ag)
            o.bekle(15_000) { o.yazi(R.id.durumYazi) == o.metin(R.string.internet_baglandi) }
            o.ilerle(10_500)
            assertFalse(o.gorunur(R.id.durumYazi))
        }
    }

    @Test
    fun ustIzinPenceresiSekizSaniyeSonraBirKezGorunurVeAcilanIlkSayfayaGider() {
        Ortam(portalla = false).use { o ->
            o.baslat()
            o.ilerle(8_500)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(o.metin(R.string.ust_izin_basligi), shadowOf(d).title)
            val hedef = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
            shadowOf(o.etkinlik.packageManager).addResolveInfoForIntent(hedef,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ayarlar"; name = "Ust" } })
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            o.ilerle(100)
            val acilan = shadowOf(o.etkinlik.application).nextStartedActivity
            assertEquals(hedef.action, acilan.action)
            assertEquals(null, acilan.data)
            // Yeniden açılışta sorulmaz.
            o.kontrol.pause().stop().destroy()
            ShadowDialog.reset()
            o.baslat()
            o.ilerle(10_000)
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        }
    }

    @Test
    fun geriTusuYokSayilirEkranAcikKalir() {
        Ortam(portalla = false).use { o ->
            o.baslat().onBackPressed()
            assertFalse(o.etkinlik.isFinishing)
            assertTrue(o.etkinlik.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
    }
}
