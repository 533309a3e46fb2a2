package net.dortenia.fmekran

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class KoruyucuTest {
    @Test
    fun cokmeRaporuKaydedilirYenidenAcmaAlarmiKurulurBekciErtelenir() {
        Ortam(portalla = false).use { o ->
            o.baslat()
            val am = shadowOf(o.etkinlik.getSystemService(AlarmManager::class.java))
            val bekci = am.peekNextScheduledAlarm()!!.triggerAtTime
            o.ilerle(3_500)   // ilk nabız 3. saniyede bekçiyi erteler
            assertTrue(am.scheduledAlarms.single().triggerAtTime >= bekci + 3_000)
            // Süreç sonlandırması bu testte engellenir; koruyucu raporu yazıp alarmı kurar.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(izin: Permission) {}
                override fun checkExit(kod: Int) = throw SecurityException("cikis $kod")
            })
            try {
                repeat(5) { o.cokmeYakalayici!!.uncaughtException(Thread.currentThread(), IllegalStateException("bozuk $it")) }
            } finally { System.setSecurityManager(null) }
            val rapor = CokmeKoruyucu.bekleyenRapor(o.etkinlik)!!
            assertTrue(rapor.first, rapor.first.contains("IllegalStateException: bozuk 4"))
            val simdi = android.os.SystemClock.elapsedRealtime()
            // 10 dk içinde 5. çökmede yeniden açma 60 sn sonraya kurulur.
            assertTrue(am.scheduledAlarms.any { it.triggerAtTime == simdi + 60_000 })
            o.kontrol.pause().stop()
            o.etkinlik.finish()
            o.kontrol.destroy()
            assertEquals(1, am.scheduledAlarms.size)
        }
    }

    @Test
    fun cihazYoneticisiEtkinlestirmeVeKapatmayiAlir() {
        val ctx = RuntimeEnvironment.getApplication()
        val bilesen = ComponentName(ctx, CihazYoneticisi::class.java)
        ctx.sendBroadcast(Intent("android.app.action.DEVICE_ADMIN_ENABLED").setComponent(bilesen))
        ctx.sendBroadcast(Intent("android.app.action.DEVICE_ADMIN_DISABLED").setComponent(bilesen))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("cihaz yoneticisi etkinlestirildi", "cihaz yoneticisi devre disi"),
            ShadowLog.getLogsForTag("DORTENIA").map { it.msg })
    }
}
