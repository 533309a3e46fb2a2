/*
 * Listens for boot-completed broadcasts (including the locked and quick-boot variants) and for
 * this app's own package being replaced, and launches MainActivity twice: once right away and once
 * 2500 ms later through a main-looper Handler. Any other action, or a missing one, returns without
 * doing anything. A failed launch is only logged, so neither attempt can throw out of the
 * receiver.
 */
package net.dortenia.fmekran

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Cihaz acilinca veya paket guncellendikten sonra uygulamayi baslatir;
 * gecikmeli bir deneme daha yapar.
 */
class AcilisAlicisi : BroadcastReceiver() {
    override fun onReceive(ctx: Context, niyet: Intent?) {
        // A null intent or a null action ends the call here.
        val eylem = niyet?.action ?: return
        val acilis = eylem == "android.intent.action.BOOT_COMPLETED" ||
            eylem == "android.intent.action.LOCKED_BOOT_COMPLETED" ||
            eylem == "android.intent.action.QUICKBOOT_POWERON" ||
            eylem == "com.htc.intent.action.QUICKBOOT_POWERON"
        // Paket guncellendiginde oynatici yeni surumle yeniden acilsin.
        val guncellendi = eylem == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!acilis && !guncellendi) return
        if (guncellendi) Log.i("DORTENIA", "guncelleme sonrasi yeniden baslatiliyor")
        baslat(ctx, "hemen")
        // Bir defa daha, gecikmeli dene.
        Handler(Looper.getMainLooper()).postDelayed({ baslat(ctx, "gecikmeli") }, 2500)
    }

    private fun baslat(ctx: Context, etiket: String) {
        try {
            // NEW_TASK is required to start an activity from a receiver context, which has no task
            // of its own. CLEAR_TOP removes any activities above an existing MainActivity in its
            // task.
            val niyetBaslat = Intent(ctx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            ctx.startActivity(niyetBaslat)
            Log.i("DORTENIA", "baslatildi ($etiket)")
        } catch (e: Exception) {
            Log.w("DORTENIA", "baslatilamadi ($etiket)", e)
        }
    }
}
