package net.dortenia.fmekran

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GuncellemeTest {
    private val apk = ByteArray(50_000) { (it * 7).toByte() }

    /** Portal 2 sürüm kodlu bir APK sunar; oynatıcı eşleşir ve APK'yı files/guncelleme altına indirir. */
    private fun indirilen(o: Ortam, hazirlik: (MainActivity) -> Unit = {}): File {
        File(o.klasor, "apk").mkdirs()
        File(o.klasor, "apk/noda.apk").writeBytes(apk)
        o.yaz("apk.json", """{"surum_kodu":2,"surum_adi":"2.0","url":"${Ayarlar.VARSAYILAN_SUNUCU}/apk/noda.apk","boyut":${apk.size}}""")
        o.baslat()
        hazirlik(o.etkinlik)
        val f = File(o.etkinlik.filesDir, "guncelleme/noda-2.apk")
        o.bekle(30_000) { f.isFile && f.length() == apk.size.toLong() }
        return f
    }

    private fun basliklar() = ShadowDialog.getShownDialogs().map { shadowOf(it).title?.toString() ?: "" }

    @Test
    fun izinYokkenIzinPenceresiVeYardimciOnerisiBirKezGorunur() {
        Ortam().use { o ->
            indirilen(o)
            o.bekle { o.metin(R.string.guncelleme_izin_basligi) in basliklar() }
            o.ilerle(40_000)   // saatlik denetim ve sonraki nabızlar kurulumu yeniden dener
            assertEquals(1, basliklar().count { it == o.metin(R.string.yardimci_basligi) })
            assertTrue(basliklar().count { it == o.metin(R.string.guncelleme_izin_basligi) } >= 2)
        }
    }

    @Test
    fun izinVarsaYukleyiciSaglayicininAdresiyleAcilir() {
        Ortam().use { o ->
            indirilen(o) { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
            var n: Intent? = null
            o.bekle { n = shadowOf(o.etkinlik.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }; n != null }
            assertEquals("content://net.dortenia.fmekran.dosyalar/noda-2.apk", n!!.data.toString())
            assertEquals("application/vnd.android.package-archive", n!!.type)
            assertArrayEquals(apk, o.etkinlik.contentResolver.openInputStream(n!!.data!!)!!.use { it.readBytes() })
        }
    }

    @Test
    fun cihazSahibiykenSessizKurulumYukleyiciyeTeslimEdilir() {
        Ortam().use { o ->
            indirilen(o) {
                shadowOf(it.getSystemService(DevicePolicyManager::class.java))
                    .setDeviceOwner(ComponentName(it, CihazYoneticisi::class.java))
            }
            val yukleyici = o.etkinlik.packageManager.packageInstaller
            o.bekle { yukleyici.allSessions.isNotEmpty() }
            o.ilerle(500)
            shadowOf(yukleyici).setSessionSucceeds(yukleyici.allSessions.single().sessionId)
            assertTrue(shadowOf(o.etkinlik.application).broadcastIntents.any { it.action == "net.dortenia.fmekran.portal.KURULUM_SONUCU" })
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        }
    }

    @Test
    fun etkinKurulumYardimcisiYontemiDegistirirVeBaglanincaBildirir() {
        val ctx = RuntimeEnvironment.getApplication()
        Guncelleme.yardimciBagli = false
        assertEquals("elle", Guncelleme.yontem(ctx))
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "baska.paket/.Hizmet:" + ComponentName(ctx, KurulumYardimcisi::class.java).flattenToString())
        assertEquals("yardimci", Guncelleme.yontem(ctx))
        // Sistem hizmete bağlanınca onServiceConnected'ı çağırır; Robolectric çağırmadığı için test çağırır.
        val kontrol = Robolectric.buildService(KurulumYardimcisi::class.java).create()
        KurulumYardimcisi::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(kontrol.get())
        assertTrue(Guncelleme.yardimciBagli)
        kontrol.unbind()
        assertFalse(Guncelleme.yardimciBagli)
    }
}
