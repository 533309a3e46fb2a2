/*
 * Installs an APK through a PackageInstaller session without a user prompt, which works only while
 * the app holds the device-owner role. kur checks that role and that the file is non-empty, then
 * creates a session. It copies the file into the session in 256 KiB chunks and fsyncs it. It then
 * commits with a broadcast PendingIntent addressed to this package. The install result arrives
 * later through that broadcast, so a true return only means the commit was issued. Any exception
 * abandons the session that was started.
 */
package net.dortenia.fmekran

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream

/**
 * Cihaz Sahibi olarak çalışan uygulama, APK'yı sistem onayı olmadan kendine kurar.
 */
object SessizKurulum {
    private const val ETIKET = "DORTENIA"
    private const val EYLEM = "net.dortenia.fmekran.portal.KURULUM_SONUCU"

    /** Uygulama Cihaz Sahibi rolünde mi — sessiz kurulum için gereken tek koşul. */
    fun mumkunMu(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
            ?.isDeviceOwnerApp(ctx.packageName) == true
    } catch (e: Exception) {
        // Any failure while querying the policy service counts as not being device owner, so kur
        // returns false instead of throwing.
        false
    }

    /** Kurulumu başlatır; sonuç EYLEM yayınıyla uygulamaya döner. */
    fun kur(ctx: Context, apk: File): Boolean {
        if (!mumkunMu(ctx)) return false
        if (!apk.exists() || apk.length() <= 0) return false
        // Starts at -1 so the catch block knows whether a session was actually created before
        // abandoning it.
        var oturumId = -1
        return try {
            val yukleyici = ctx.packageManager.packageInstaller
            val ayar = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            oturumId = yukleyici.createSession(ayar)
            yukleyici.openSession(oturumId).use { o ->
                o.openWrite("noda", 0, apk.length()).use { cikis ->
                    FileInputStream(apk).use { giris ->
                        val tampon = ByteArray(256 * 1024)
                        while (true) {
                            val okunan = giris.read(tampon)
                            if (okunan <= 0) break
                            cikis.write(tampon, 0, okunan)
                        }
                    }
                    o.fsync(cikis)
                }
                val bayraklar = PendingIntent.FLAG_UPDATE_CURRENT or
                    // From API 31 a mutability flag is mandatory, and a mutable intent lets the
                    // installer add its status extras to the broadcast.
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                val niyet = PendingIntent.getBroadcast(
                    ctx, oturumId,
                    Intent(EYLEM).setPackage(ctx.packageName),
                    bayraklar
                )
                o.commit(niyet.intentSender)
            }
            Log.i(ETIKET, "sessiz kurulum baslatildi")
            true
        } catch (e: Exception) {
            Log.w(ETIKET, "sessiz kurulum basarisiz", e)
            // Yarıda kalan oturum bırakılır; yoksa verisiyle birlikte kurulumcuda birikir.
            if (oturumId >= 0) runCatching { ctx.packageManager.packageInstaller.abandonSession(oturumId) }
            false
        }
    }
}
