package net.dortenia.fmekran

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * Yakalanmamis hatalarda ozet raporu tercihlere yazar ve uygulamayi alarmla yeniden acar.
 * Ayrica bir bekci alarmi kurulup ertelenebilir; ertelenmezse MainActivity yeniden acilir.
 */
object CokmeKoruyucu {

    private const val ETIKET = "DORTENIA"
    private const val TERCIH = "cokme"

    private const val BEKCI_KODU = 7701
    private const val BEKCI_SURE_MS = 90_000L
    private const val COKME_KODU = 7702

    @Volatile
    private var kuruldu = false

    /**
     * Ayni surecte tek sefer baglanir. Hata ozeti yazilir, yeniden acma alarmi kurulur ve
     * surec sonlandirilir; sonlandirma basarisiz olursa onceki handler cagrilir.
     */
    fun kur(ctx: Context) {
        if (kuruldu) return
        kuruldu = true
        val uyg = ctx.applicationContext
        val onceki = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, hata ->
            try {
                Log.e(ETIKET, "yakalanmamis hata (${thread.name})", hata)
                val tp = uyg.getSharedPreferences(TERCIH, Context.MODE_PRIVATE)
                val simdi = System.currentTimeMillis()
                val pencere = tp.getLong("pencere_basi", 0)
                val sayi = if (simdi - pencere < 600_000) tp.getInt("pencere_sayi", 0) + 1 else 1
                tp.edit()
                    .putString("ozet", ozet(hata))
                    .putLong("an", simdi / 1000)
                    .putLong("pencere_basi", if (sayi == 1) simdi else pencere)
                    .putInt("pencere_sayi", sayi)
                    .commit() // killProcess alttan gelir; apply bekleyerek yazmayi kaybedebilir
                // 10 dk penceresinde 5 ve daha fazla cokmede yeniden acma geciktirilir
                alarmKur(uyg, COKME_KODU, if (sayi >= 5) 60_000 else 3_000)
            } catch (_: Throwable) {
            }
            try {
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(10)
            } catch (_: Throwable) {
                onceki?.uncaughtException(thread, hata)
            }
        }
    }

    /** Bekci alarmini yeniden kurar; sure dolmadan tekrar cagrilmazsa uygulama acilir. */
    fun bekciyiErtele(ctx: Context) {
        try {
            alarmKur(ctx.applicationContext, BEKCI_KODU, BEKCI_SURE_MS)
        } catch (h: Throwable) {
            Log.w(ETIKET, "bekci kurulamadi", h)
        }
    }

    fun bekciyiKapat(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(niyet(ctx.applicationContext, BEKCI_KODU))
        } catch (_: Throwable) {
        }
    }

    /** Gonderilmemis cokme raporu varsa ozet ve zaman damgasi (saniye). */
    fun bekleyenRapor(ctx: Context): Pair<String, Long>? {
        val tp = ctx.getSharedPreferences(TERCIH, Context.MODE_PRIVATE)
        val o = tp.getString("ozet", null) ?: return null
        val an = tp.getLong("an", 0)
        return if (o.isNotBlank() && an > 0) Pair(o, an) else null
    }

    /** Rapor, arada yenisi yazilmadiysa silinir. */
    fun raporGonderildi(ctx: Context, an: Long) {
        val tp = ctx.getSharedPreferences(TERCIH, Context.MODE_PRIVATE)
        if (tp.getLong("an", 0) == an) {
            tp.edit().remove("ozet").remove("an").apply()
        }
    }

    private fun ozet(h: Throwable): String {
        // en fazla 8 adim derindeki kok nedene inilir
        var kok = h
        var n = 0
        while (kok.cause != null && kok.cause !== kok && n++ < 8) kok = kok.cause!!
        // once uygulamanin kendi kodundaki ilk satir, yoksa yiginin tepesi
        val yer = kok.stackTrace.firstOrNull { it.className.startsWith("net.dortenia") }
            ?: kok.stackTrace.firstOrNull()
        val mesaj = kok.message?.let { ": $it" } ?: ""
        val konum = yer?.let {
            " @ ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
        } ?: ""
        return "Uygulama kapand\u0131 ve yeniden a\u00e7\u0131ld\u0131: ${kok.javaClass.simpleName}$mesaj$konum"
            .take(480)
    }

    private fun niyet(ctx: Context, kod: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        var bayrak = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) bayrak = bayrak or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, kod, i, bayrak)
    }

    private fun alarmKur(ctx: Context, kod: Int, gecikmeMs: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val zaman = SystemClock.elapsedRealtime() + gecikmeMs
        val pi = niyet(ctx, kod)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, zaman, pi)
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, zaman, pi)
        }
    }
}
