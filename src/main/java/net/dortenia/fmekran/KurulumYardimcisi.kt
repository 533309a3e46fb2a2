package net.dortenia.fmekran

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Kurulum yardımcısı (erişilebilirlik hizmeti): bağlıyken Guncelleme.yardimciBagli true olur;
 * onaylı kurulum beklenirken sistem yükleyicisinin penceresindeki onay düğmesine basar.
 */
class KurulumYardimcisi : AccessibilityService() {

    companion object {
        // Yükleyicinin onay düğmesinin kaynak kimlikleri ve yazıları.
        private val ONAY_KIMLIKLERI = listOf("android:id/button1", "com.android.packageinstaller:id/ok_button",
            "com.google.android.packageinstaller:id/ok_button")
        private val ONAY_YAZILARI = listOf("Yükle", "Güncelle", "Install", "Update")

        /** Bu hizmet erişilebilirlik ayarlarında etkin mi? */
        fun etkinMi(ctx: Context): Boolean {
            val ad = ComponentName(ctx, KurulumYardimcisi::class.java)
            val etkinler = Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return etkinler.split(':').any { ComponentName.unflattenFromString(it) == ad }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Guncelleme.yardimciBagli = true
    }

    override fun onUnbind(niyet: Intent?): Boolean {
        Guncelleme.yardimciBagli = false
        return super.onUnbind(niyet)
    }

    override fun onAccessibilityEvent(olay: AccessibilityEvent?) {
        if (!Guncelleme.kurulumBekleniyor) return
        val kok = rootInActiveWindow ?: return
        val dugme = ONAY_KIMLIKLERI.flatMap { kok.findAccessibilityNodeInfosByViewId(it) }
            .plus(ONAY_YAZILARI.flatMap { kok.findAccessibilityNodeInfosByText(it) })
            .firstOrNull { it.isEnabled && it.isClickable } ?: return
        if (dugme.performAction(AccessibilityNodeInfo.ACTION_CLICK)) Log.i("DORTENIA", "kurulum onaylandi")
    }

    override fun onInterrupt() {}
}
