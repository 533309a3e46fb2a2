/*
 * Keeps the device's settings in one private SharedPreferences file and works out some device
 * facts on demand. It creates the device id and secret on first use. It also keeps the portal
 * token, screen name and last playlist reply, which Api reads and writes. The server address is
 * always the fixed constant, whatever is passed in. The remaining functions read the app version,
 * Wi-Fi signal and network type, falling back to ?, 0 or yok on failure.
 */
package net.dortenia.fmekran

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID

/** Kalıcı yapılandırma: sunucu adresi, cihaz kimliği, ekran adı. */
object Ayarlar {
    private const val DOSYA = "fmekran_ayarlar"
    private const val K_SUNUCU = "sunucu_adresi"
    private const val K_CIHAZ_ID = "cihaz_id"
    private const val K_CIHAZ_SIRRI = "cihaz_sirri"
    private const val K_CIHAZ_JETONU = "cihaz_jetonu"
    private const val K_EKRAN_ADI = "ekran_adi"
    private const val K_SON_YAYIN = "son_yayin_paketi"

    /** Sabit sunucu adresi. */
    const val VARSAYILAN_SUNUCU = "https://portal.player.example"
    // Sunucu adresi sabittir; kaydedilmek istenen adres yok sayılır.
    fun sunucu(@Suppress("UNUSED_PARAMETER") ctx: Context): String = VARSAYILAN_SUNUCU

    fun sunucuKaydet(ctx: Context, @Suppress("UNUSED_PARAMETER") adres: String) {
        sp(ctx).edit().putString(K_SUNUCU, VARSAYILAN_SUNUCU).apply()
    }

    /** Girdiden bağımsız olarak sabit sunucu adresini döndürür. */
    fun duzelt(@Suppress("UNUSED_PARAMETER") girdi: String): String = VARSAYILAN_SUNUCU

    fun cihazId(ctx: Context): String {
        val p = sp(ctx)
        var id = p.getString(K_CIHAZ_ID, null)
        // A missing or blank id is replaced with fmekran-portal- plus the first 12 hex digits of a
        // random UUID, saved with apply.
        if (id.isNullOrBlank()) {
            // Kimlik yoksa yerelde rastgele üretilip kaydedilir.
            id = "fmekran-portal-" +
                UUID.randomUUID().toString().replace("-", "").take(12)
            p.edit().putString(K_CIHAZ_ID, id).apply()
        }
        return id
    }

    /** Cihaz sırrı (base64url, 43 karakter). Yoksa veya biçimi bozuksa üretilir. */
    fun cihazSirri(ctx: Context): String {
        val p = sp(ctx)
        var s = p.getString(K_CIHAZ_SIRRI, null)
        // A stored value is kept only if it has 32 to 128 URL-safe base64 characters. Otherwise a
        // new one is made, so a valid secret stays the same across calls.
        if (s.isNullOrBlank() || !Regex("^[A-Za-z0-9_-]{32,128}$").matches(s)) {
            // 256 bit rastgele değer.
            val b = ByteArray(32)
            SecureRandom().nextBytes(b)
            // 32 bytes encode to 43 characters with no padding or line breaks, which is within the
            // accepted range.
            s = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // Eşzamanlı yazılır.
            p.edit().putString(K_CIHAZ_SIRRI, s).commit()
        }
        // s is non-null here, having been either read or just generated.
        return s!!
    }

    /** Kayıtlı cihaz jetonu; yoksa boş. */
    fun cihazJetonu(ctx: Context): String = sp(ctx).getString(K_CIHAZ_JETONU, "") ?: ""

    fun cihazJetonuKaydet(ctx: Context, jeton: String) {
        // A blank token removes the key, so cihazJetonu then returns empty.
        if (jeton.isBlank()) sp(ctx).edit().remove(K_CIHAZ_JETONU).apply()
        else sp(ctx).edit().putString(K_CIHAZ_JETONU, jeton).apply()
    }

    /**
     * Falls back to a fixed default name until a name is saved.
     */
    fun ekranAdi(ctx: Context): String = sp(ctx).getString(K_EKRAN_ADI, "PRITELIX Player") ?: "PRITELIX Player"
    fun ekranAdiKaydet(ctx: Context, ad: String) = sp(ctx).edit().putString(K_EKRAN_ADI, ad).apply()

    fun yayinPaketiKaydet(ctx: Context, json: String) {
        // Blank input is ignored, so the last good playlist reply is never overwritten with
        // nothing.
        if (json.isNotBlank()) sp(ctx).edit().putString(K_SON_YAYIN, json).apply()
    }

    fun yayinPaketiOku(ctx: Context): String = sp(ctx).getString(K_SON_YAYIN, "") ?: ""

    /** Sürüm adı; okunamazsa "?". */
    fun surumAdi(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" } catch (_: Exception) { "?" }

    /** Sürüm kodu; okunamazsa 0. */
    fun surumKodu(ctx: Context): Int = try {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // From API 28 the long version code is read and narrowed to Int.
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
    } catch (_: Exception) { 0 }

    fun wifiSinyali(ctx: Context): Int {
        return try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val rssi = wm?.connectionInfo?.rssi ?: 0
            // Readings below -110, or at -9 and above, are reported as 0. For example, -55 is kept
            // and -120 becomes 0.
            if (rssi < -110 || rssi >= -9) 0 else rssi
        } catch (_: Exception) {
            0
        }
    }

    fun baglantiTuru(ctx: Context): String {
        return try {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "yok"
            if (Build.VERSION.SDK_INT >= 23) {
                val net = cm.activeNetwork ?: return "yok"
                val kap = cm.getNetworkCapabilities(net) ?: return "yok"
                // Ethernet is checked before Wi-Fi and cellular, so a network with several
                // transports reports the first match.
                when {
                    kap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    kap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    kap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobil"
                    else -> "yok"
                }
            } else {
                // Before API 23, the older activeNetworkInfo type is used instead.
                @Suppress("DEPRECATION")
                when (cm.activeNetworkInfo?.type) {
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "mobil"
                    else -> "yok"
                }
            }
        } catch (_: Exception) {
            "yok"
        }
    }

    fun surumEtiketi(ctx: Context): String = "${surumAdi(ctx)} (${surumKodu(ctx)})"

    /**
     * Uses the application context, so every caller shares the same preferences file.
     */
    private fun sp(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(DOSYA, Context.MODE_PRIVATE)
}
