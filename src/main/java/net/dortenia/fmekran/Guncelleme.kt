package net.dortenia.fmekran

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import java.io.File
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Yerel APK güncelleme akışı:
 *  - sunucuya cihaz kimliği + yüklü sürüm kodu gönderilir (`/api/apk.php`);
 *  - sunucuda yüklüden yeni bir APK varsa indirilir;
 *  - kurulum sessiz, yoksa onaylı kurulum ekranıyla (`ACTION_VIEW` + paket MIME, `dosyalar`
 *    sağlayıcısı üzerinden) başlatılır.
 */
object Guncelleme {

    private const val ETIKET = "DORTENIA"

    @Volatile
    var yardimciBagli = false

    /** Onaylı kurulum ekranı açılmak üzereyken ve yardımcı etkinken true; 2 dk sonra düşer. */
    @Volatile
    var kurulumBekleniyor = false

    /**
     * Yerel güncellemeyi kim kurduruyor? **cihaz sahibi** (sessiz kurulum mümkün),
     * **yardımcı** (kurulum yardımcısı etkin) veya **elle**.
     */
    fun yontem(ctx: Context): String = when {
        SessizKurulum.mumkunMu(ctx) -> "cihaz_sahibi"
        KurulumYardimcisi.etkinMi(ctx) -> "yardimci"
        else -> "elle"
    }

    /** Yüklü sürüm kodu; sunucuya gönderilir. */
    fun mevcutSurumKodu(ctx: Context): Int = Ayarlar.surumKodu(ctx)

    data class Bilgi(
        val varMi: Boolean,
        val surumKodu: Int,
        val surumAdi: String,
        val url: String,
        val boyut: Long,
        val not: String,
    )

    /** Sunucuya bu cihaz için APK olup olmadığını sorar; yoksa ya da hata olursa null. */
    fun sunucudakiSurum(ctx: Context): Bilgi? = try {
        val r = Api.getHam(
            Ayarlar.sunucu(ctx) + "/api/apk.php?device_id=" +
                    URLEncoder.encode(Ayarlar.cihazId(ctx), "UTF-8") +
                    "&version_code=" + mevcutSurumKodu(ctx) + "&ts=" + System.currentTimeMillis()
        )
        val o = JSONObject(r)
        if (o.optBoolean("apk_var", false)) Bilgi(
            true, o.optInt("surum_kodu", 0), o.optString("surum_adi", ""),
            o.optString("url", ""), o.optLong("boyut", 0), o.optString("not", ""),
        ) else null // güncelleme yok
    } catch (e: Exception) {
        Log.w(ETIKET, "surum sorgulanamadi", e)
        null
    }

    /**
     * Belirli bir sürümü indir. [surumKodu] yüklüden büyükse ve [url] doluysa APK dosyasını
     * döner; değilse ya da indirme başarısızsa null.
     */
    fun indir(ctx: Context, surumKodu: Int, url: String, ilerleme: ((Int) -> Unit)? = null): File? {
        if (surumKodu <= mevcutSurumKodu(ctx)) return null
        if (url.isBlank()) return null
        return indirDosya(ctx, surumKodu, url, 0, ilerleme)
    }

    /**
     * Sunucuda yüklüden yeni bir sürüm varsa indirir ve APK dosyasını döner; yoksa ya da
     * uygun değilse null.
     */
    fun indirGerekiyorsa(ctx: Context, ilerleme: ((Int) -> Unit)? = null): File? {
        val uzak = sunucudakiSurum(ctx) ?: return null   // ya güncelleme yok ya ulaşılamıyor
        val yerel = mevcutSurumKodu(ctx)
        if (uzak.surumKodu <= yerel) return null         // yerelden yeni değil
        if (uzak.url.isBlank()) return null
        return indirDosya(ctx, uzak.surumKodu, uzak.url, uzak.boyut, ilerleme)
    }

    /** İndirme + temizlik çekirdeği (iki kapının ortak ayağı). */
    private fun indirDosya(
        ctx: Context,
        surumKodu: Int,
        url: String,
        boyut: Long,
        ilerleme: ((Int) -> Unit)?,
    ): File? {
        // Hedef dışındaki eski APK dosyaları indirmeden önce temizlenir.
        val klasor = File(ctx.filesDir, "guncelleme")
        if (!klasor.exists()) klasor.mkdirs()
        val hedef = File(klasor, "noda-" + surumKodu + ".apk")
        if (hedef.exists() && boyut > 0 && hedef.length() == boyut) return hedef

        klasor.listFiles()?.forEach { if (it.name != hedef.name) it.delete() }
        return try {
            Api.indir(url, hedef, boyut, ilerleme)
            hedef
        } catch (e: Exception) {
            Log.w(ETIKET, "guncelleme indirilemedi", e)
            null
        }
    }

    /**
     * Kurulumu başlat: cihaz sahibiysek sessiz kurulum, değilse onaylı kurulum ekranı.
     */
    fun kurulumuBaslat(ctx: Context, apk: File) {
        // Sessiz kurulum yapılamazsa false döner ve onaylı kurulum yoluna düşülür.
        if (SessizKurulum.kur(ctx, apk)) {
            Log.i(ETIKET, "sessiz kurulum devrede, onay ekrani acilmayacak")
            return
        }
        kurulumBekleniyor = KurulumYardimcisi.etkinMi(ctx)
        // yükleyici açılmazsa bayrak asılı kalmasın: 2 dk sonra düşürülür
        if (kurulumBekleniyor) Handler(Looper.getMainLooper()).postDelayed(
            { kurulumBekleniyor = false }, 120_000)
        try {
            // Android 8+: bilinmeyen kaynaktan kuruluma izin verilmemişse izin ekranı önerilir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ctx.packageManager.canRequestPackageInstalls()
            ) {
                izinIste(ctx)
                return
            }
            // Android 7+ için file:// yerine kendi içerik sağlayıcımızın adresi kullanılır.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri.parse("content://${ctx.packageName}.dosyalar/${apk.name}")
            } else {
                Uri.fromFile(apk)
            }
            val pencere = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(pencere)
        } catch (e: Exception) {
            Log.w(ETIKET, "kurulum baslatilamadi", e)
        }
    }

    /** "Bilinmeyen kaynaktan kuruluma izin ver" ekranını açmayı öneren pencere. */
    private fun izinIste(ctx: Context) {
        try {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.guncelleme_izin_basligi)
                .setMessage(R.string.guncelleme_izin_mesaji)
                .setPositiveButton(R.string.izin_ver) { _, _ ->
                    try {
                        val n = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:" + ctx.packageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(n)
                    } catch (e: Exception) {
                        Log.w(ETIKET, "izin ekrani acilamadi", e)
                    }
                }
                .setNegativeButton(R.string.vazgec, null)
                .show()
        } catch (e: Exception) {
            Log.w(ETIKET, "izin penceresi gosterilemedi", e)
        }
    }
}
