/*
 * Device admin receiver whose enable and disable callbacks only write a log line. It keeps no
 * state and applies no policies.
 */
package net.dortenia.fmekran

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Cihaz yöneticisi alıcısı; yalnız durum değişikliklerini günlüğe yazar. */
class CihazYoneticisi : DeviceAdminReceiver() {
    override fun onEnabled(ctx: Context, niyet: Intent) { Log.i("DORTENIA", "cihaz yoneticisi etkinlestirildi") }
    override fun onDisabled(ctx: Context, niyet: Intent) { Log.i("DORTENIA", "cihaz yoneticisi devre disi") }
}
