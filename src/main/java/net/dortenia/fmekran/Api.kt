/*
 * Talks to the portal over blocking HttpURLConnection calls: pairing, heartbeat, playlist and
 * presentation sync, clock offset, command results, screenshot upload and resumable file
 * downloads. Every request is built by baglanti, which sets timeouts and headers and may attach
 * the device token. The token lives in volatile fields shared across threads. hazirla loads it
 * lazily from Ayarlar, and jetonAl replaces it from pairing replies. A 403 from getJson or
 * postJson starts a background re-run of kodAl, limited to once per two minutes. Failed requests
 * throw ApiHatasi on non-2xx answers.
 */
package net.dortenia.fmekran

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Connect and read timeouts in milliseconds: 12 s and 20 s.
     */
    private const val BAGLANTI_ZAMAN_ASIMI = 12_000
    private const val OKUMA_ZAMAN_ASIMI = 20_000

    // Portal cihaz jetonu; eslesme cevabinda gelir ve X-FM-Device-Token basligiyla gonderilir.
    @Volatile private var jeton: String? = null
    /**
     * Wall-clock time of the last anahtarYenile attempt, used for its two-minute throttle.
     */
    @Volatile private var jetonSonDeneme = 0L
    /**
     * Application context cached by hazirla, so the 403 handler can start a refresh without a
     * caller context.
     */
    @Volatile private var uygulama: Context? = null

    private fun hazirla(ctx: Context) {
        // Each field is filled only while it is still null, so later calls keep the in-memory
        // value. An empty token set by jetonSil is not reloaded.
        if (uygulama == null) uygulama = ctx.applicationContext
        if (jeton == null) jeton = Ayarlar.cihazJetonu(ctx)
    }

    private fun jetonAl(ctx: Context, p: JSONObject) {
        // A blank or unchanged token is ignored, so a reply without device_token keeps the current
        // one.
        val j = p.optString("device_token", "")
        if (j.isNotBlank() && j != jeton) {
            jeton = j
            Ayarlar.cihazJetonuKaydet(ctx, j)
        }
    }

    fun jetonSil(ctx: Context) {
        // Empty rather than null, so hazirla will not reload a stored token, and baglanti stops
        // sending the header.
        jeton = ""
        Ayarlar.cihazJetonuKaydet(ctx, "")
    }

    fun anahtarYenile(ctx: Context) { // en fazla 2 dakikada bir
        val simdi = System.currentTimeMillis()
        // The timestamp is set before the call, so a failed kodAl also counts. For example, with
        // attempts at 0 s and 90 s, the second returns at once.
        if (simdi - jetonSonDeneme < 120_000) return
        jetonSonDeneme = simdi
        try { kodAl(ctx) } catch (_: Exception) { }
    }

    private fun anahtarReddedildi() { // 403 alindi — jetonu arka planda yenile
        val c = uygulama ?: return
        // The refresh runs on its own thread, so the failing request throws its ApiHatasi without
        // waiting for kodAl.
        Thread { anahtarYenile(c) }.start()
    }

    /**
     * One overlay field drawn over a media item. yayin clamps its position and size values to 0..1
     * and its baslangic and bitis values to zero or more.
     */
    data class MenuAlani(
        val id: String,
        val tur: String,
        val metin: String,
        val urunAdi: String,
        val fiyat: Double,
        val para: String,
        val x: Float,
        val y: Float,
        val genislik: Float,
        val yukseklik: Float,
        val yaziBoyutu: Float,
        val renk: String,
        val zemin: String,
        val zemin2: String,
        val zeminModu: String,
        val yumusaklik: Float,
        val maskeOran: Float,
        val kalinlik: Int,
        val golge: Boolean,
        val hiza: String,
        val bicim: String,
        val animasyon: String,
        val animasyonSure: Double,
        val baslangic: Double,
        val bitis: Double
    )

    /**
     * One playable item. For playlist items gosterimSaniye defaults to 10 and is at least 1, while
     * presentation pages use 0.
     */
    data class Medya(
        val id: String,
        val tur: String,
        val ad: String,
        val url: String,
        val boyut: Long,
        val gosterimSaniye: Int,
        val sureSaniye: Double,
        val ozet: String,
        val kapak: String,
        val menuAlanlari: List<MenuAlani> = emptyList(),
        val cevrimdisiUrl: String = ""
    ) {
        /**
         * Derived only from tur, so an unknown type counts as neither video nor harici.
         */
        val video: Boolean get() = tur == "video"
        val harici: Boolean get() = tur == "youtube" || tur == "web"
    }

    /**
     * The whole playlist reply. yayin clamps duvarSutun to 1..5 and duvarKonum to at least 0.
     */
    data class Yayin(
        val revizyon: String,
        val yon: String,
        val mod: String,
        val oynatmaDurumu: String,
        val senkron: Boolean,
        val atanmadi: Boolean,
        val capa: Long,
        val donguSaniye: Double,
        val videoDuvari: Boolean,
        val duvarDilimli: Boolean,
        val duvarSutun: Int,
        val duvarKonum: Int,
        val duvarYonu: String,
        val ogeler: List<Medya>
    )

    data class Eslesme(val kod: String, val durum: String, val ekranAdi: String, val lokasyon: String) {
        /**
         * Any status other than exactly aktif, including the bekliyor default, means not active.
         */
        val aktif: Boolean get() = durum == "aktif"
    }

    private fun baglanti(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = BAGLANTI_ZAMAN_ASIMI
        c.readTimeout = OKUMA_ZAMAN_ASIMI
        // Caching is off, and each GET URL also carries a ts parameter, so replies are always
        // fetched fresh.
        c.useCaches = false
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "VITRIN-Portal-Android/1.7")
        // Cihaz jetonu yalniz portal alanina gonderilir.
        jeton?.let { j -> if (j.isNotBlank() && url.startsWith(Ayarlar.VARSAYILAN_SUNUCU + "/")) c.setRequestProperty("X-FM-Device-Token", j) }
        return c
    }

    private fun govdeOku(c: HttpURLConnection): String {
        // Reading responseCode sends the request. Error bodies come from errorStream, which may be
        // null, and that gives an empty string.
        val akis = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        return akis?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    // Ham cevap govdesini dondurur; 2xx disinda hata atar.
    fun getHam(url: String): String {
        val c = baglanti(url)
        return try {
            c.requestMethod = "GET"
            val govde = govdeOku(c)
            // The body is read before the status check. Unlike in getJson, a 403 here does not
            // trigger a token refresh.
            if (c.responseCode !in 200..299) throw ApiHatasi("HTTP ${c.responseCode}")
            govde
        } finally { c.disconnect() }
    }

    private fun getJson(url: String): JSONObject {
        val c = baglanti(url)
        return try {
            c.requestMethod = "GET"
            val govde = govdeOku(c)
            if (c.responseCode == 403) anahtarReddedildi() // jeton reddedildi
            if (c.responseCode !in 200..299) throw ApiHatasi("HTTP ${c.responseCode}")
            // A 2xx body that is not valid JSON throws JSONException rather than ApiHatasi.
            JSONObject(govde)
        } finally { c.disconnect() }
    }

    private fun postJson(url: String, govde: JSONObject): JSONObject {
        val c = baglanti(url)
        return try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(govde.toString().toByteArray(Charsets.UTF_8)) }
            val cevap = govdeOku(c)
            if (c.responseCode == 403) anahtarReddedildi() // jeton reddedildi
            if (c.responseCode !in 200..299) {
                // Uses the server's mesaj text when the error body is JSON with a non-blank mesaj.
                // Otherwise the message is HTTP plus the status code, e.g. HTTP 500.
                val mesaj = try { JSONObject(cevap).optString("mesaj").ifBlank { "HTTP ${c.responseCode}" } } catch (_: Exception) { "HTTP ${c.responseCode}" }
                throw ApiHatasi(mesaj)
            }
            JSONObject(cevap)
        } finally { c.disconnect() }
    }

    class ApiHatasi(mesaj: String) : Exception(mesaj)

    fun kodAl(ctx: Context): Eslesme {
        hazirla(ctx)
        val govde = JSONObject()
            .put("action", "kod_al")
            .put("device_id", Ayarlar.cihazId(ctx))
            .put("cihaz_sirri", Ayarlar.cihazSirri(ctx))
            .put("screen_name", Ayarlar.ekranAdi(ctx))
        val url = Ayarlar.sunucu(ctx) + "/api/pair.php"
        /**
         * The reply must contain a pairing object. Its token is stored before the pairing is
         * parsed.
         */
        val p = postJson(url, govde).optJSONObject("pairing")
            ?: throw ApiHatasi("eslesme_yaniti_bos")
        jetonAl(ctx, p)
        return eslesmeCoz(p)
    }

    fun eslesmeDurumu(ctx: Context): Eslesme {
        hazirla(ctx)
        // The device id and secret are URL-encoded, and ts makes each status URL distinct.
        val url = Ayarlar.sunucu(ctx) + "/api/pair.php?action=durum&device_id=" +
            enc(Ayarlar.cihazId(ctx)) + "&cihaz_sirri=" + enc(Ayarlar.cihazSirri(ctx)) + "&ts=" + System.currentTimeMillis()
        val p = getJson(url).optJSONObject("pairing") ?: throw ApiHatasi("eslesme_bulunamadi")
        jetonAl(ctx, p)
        return eslesmeCoz(p)
    }

    /**
     * Missing keys default to empty strings, and a missing status defaults to bekliyor.
     */
    private fun eslesmeCoz(k: JSONObject) = Eslesme(
        k.optString("code", ""),
        k.optString("status", "bekliyor"),
        k.optString("screen_name", ""),
        k.optString("location", "")
    )

    // Sunucu saatiyle farki (ms) olcer: sunucu saati − yerel orta an; en dusuk
    // gidis-donuslu ornek secilir. Basarili ornek yoksa null doner.
    fun saatFarki(ctx: Context, orneklem: Int = 5): Long? {
        // Keeps only the sample with the shortest round trip, since its midpoint is the tightest
        // estimate of when the server stamped t.
        var enIyiFark: Long? = null
        var enKisa = Long.MAX_VALUE
        repeat(orneklem) {
            try {
                val t0 = SystemClock.elapsedRealtime()
                val ham = getHam(Ayarlar.sunucu(ctx) + "/api/zaman.php?ts=" + System.currentTimeMillis())
                val t1 = SystemClock.elapsedRealtime()
                val sunucu = JSONObject(ham).optLong("t", 0L)
                val gidisDonus = t1 - t0
                // Samples with a zero or missing t, or a round trip outside 0..2000 ms, are
                // dropped. The midpoint uses elapsedRealtime, so the offset maps that clock to
                // server time. For example, t0=1000, t1=1200 and t=5000000 give
                // 5000000-1100=4998900.
                if (sunucu > 0 && gidisDonus in 0..2000 && gidisDonus < enKisa) {
                    enKisa = gidisDonus
                    enIyiFark = sunucu - (t0 + t1) / 2
                }
            } catch (_: Exception) { }
        }
        return enIyiFark
    }

    // Hafif on kontrol: revizyon hash'i, yon ve sigdirma modu (tam liste yok).
    data class Damga(val revizyon: String, val yon: String, val mod: String)

    /**
     * Only revision, orientation and fit are read, defaulting to landscape and doldur, so callers
     * can check for changes before fetching the full list.
     */
    fun revizyon(ctx: Context): Damga {
        hazirla(ctx)
        val url = Ayarlar.sunucu(ctx) + "/api/sync.php?sadece_revizyon=1&device_id=" +
            enc(Ayarlar.cihazId(ctx)) + "&ts=" + System.currentTimeMillis()
        val c = getJson(url)
        return Damga(
            c.optString("revision_hash", ""),
            c.optString("orientation", "landscape"),
            c.optString("fit", "doldur")
        )
    }

    fun yayin(ctx: Context): Yayin {
        hazirla(ctx)
        val url = Ayarlar.sunucu(ctx) + "/api/sync.php?player=1&device_id=" +
            enc(Ayarlar.cihazId(ctx)) + "&ts=" + System.currentTimeMillis()
        // Basarili yanit diske kaydedilir; istek basarisiz olursa son kayitli paket kullanilir.
        val c = try {
            // Only fresh replies are saved. If the request or the JSON parsing fails, the saved
            // package is used instead, and if none is saved the original error is rethrown.
            val taze = getJson(url)
            Ayarlar.yayinPaketiKaydet(ctx, taze.toString())
            taze
        } catch (ag: Exception) {
            val yedek = Ayarlar.yayinPaketiOku(ctx)
            if (yedek.isBlank()) throw ag
            JSONObject(yedek)
        }
        val dizi = c.optJSONArray("items") ?: JSONArray()
        val liste = ArrayList<Medya>(dizi.length())
        for (i in 0 until dizi.length()) {
            // Entries that are not objects, have a blank url, or have enabled set to false are
            // skipped. enabled defaults to true.
            val o = dizi.optJSONObject(i) ?: continue
            val ogeUrl = o.optString("url", "")
            if (ogeUrl.isBlank() || !o.optBoolean("enabled", true)) continue
            val alanlar = ArrayList<MenuAlani>()
            val menuOverlay = o.optJSONObject("menu_overlay")
            val alanDizi = menuOverlay?.optJSONArray("alanlar") ?: JSONArray()
            for (j in 0 until alanDizi.length()) {
                val a = alanDizi.optJSONObject(j) ?: continue
                // Numbers are clamped on read: x 1.4 becomes 1, a missing w becomes 0.15, font 300
                // becomes 240, and kalinlik 1000 becomes 900. zemin2 falls back to zemin when
                // absent.
                alanlar.add(MenuAlani(
                    id = a.optString("id", "alan-$j"),
                    tur = a.optString("tur", "fiyat"),
                    metin = a.optString("metin", ""),
                    urunAdi = a.optString("urun_adi", ""),
                    fiyat = a.optDouble("fiyat", 0.0),
                    para = a.optString("para", "TRY"),
                    x = a.optDouble("x", 0.0).toFloat().coerceIn(0f, 1f),
                    y = a.optDouble("y", 0.0).toFloat().coerceIn(0f, 1f),
                    genislik = a.optDouble("w", 0.15).toFloat().coerceIn(0.01f, 1f),
                    yukseklik = a.optDouble("h", 0.06).toFloat().coerceIn(0.01f, 1f),
                    yaziBoyutu = a.optDouble("font", 40.0).toFloat().coerceIn(8f, 240f),
                    renk = a.optString("renk", "#FFFFFFFF"),
                    zemin = a.optString("zemin", "#00000000"),
                    zemin2 = a.optString("zemin2", a.optString("zemin", "#00000000")),
                    zeminModu = a.optString("zemin_modu", "duz"),
                    yumusaklik = a.optDouble("yumusaklik", 0.0).toFloat().coerceIn(0f, 24f),
                    maskeOran = a.optDouble("maske_oran", 1.0).toFloat().coerceIn(0.1f, 1f),
                    kalinlik = a.optInt("kalinlik", 700).coerceIn(300, 900),
                    golge = a.optBoolean("golge", false),
                    hiza = a.optString("hiza", "right"),
                    bicim = a.optString("bicim", "{fiyat} {para}"),
                    animasyon = a.optString("animasyon", "yok"),
                    animasyonSure = a.optDouble("animasyon_sure", 0.7).coerceIn(0.1, 10.0),
                    baslangic = a.optDouble("baslangic", 0.0).coerceAtLeast(0.0),
                    bitis = a.optDouble("bitis", 0.0).coerceAtLeast(0.0)
                ))
            }
            // id falls back to the url. A null display_seconds gives 10 and a value of 0 gives 1.
            // A null duration_seconds gives 0.0.
            liste.add(Medya(
                o.optString("id", ogeUrl), o.optString("type", "image"), o.optString("name", ""), ogeUrl,
                o.optLong("file_size_bytes", 0L),
                if (o.isNull("display_seconds")) 10 else o.optInt("display_seconds", 10).coerceAtLeast(1),
                if (o.isNull("duration_seconds")) 0.0 else o.optDouble("duration_seconds", 0.0),
                o.optString("checksum", ""), o.optString("cover", ""), alanlar,
                o.optString("cevrimdisi_url", "")
            ))
        }
        // Top-level fields have defaults when absent, e.g. playback_state defaults to active.
        // duvar_sutun is clamped to 1..5, so 7 becomes 5.
        return Yayin(
            c.optString("revision_hash", ""),
            c.optString("orientation", "landscape"),
            c.optString("fit", "doldur"),
            c.optString("playback_state", "active"),
            c.optBoolean("senkron", false),
            c.optBoolean("atanmadi", false),
            c.optLong("capa", 0L),
            c.optDouble("dongu_saniye", 0.0),
            c.optBoolean("video_duvari", false),
            c.optBoolean("duvar_dilimli", false),
            c.optInt("duvar_sutun", 1).coerceIn(1, 5),
            c.optInt("duvar_konum", 0).coerceAtLeast(0),
            c.optString("duvar_yon", "portrait"),
            liste
        )
    }

    /**
     * Heartbeat reply. Command fields that are absent read as 0 and empty.
     */
    data class NabizCevabi(
        val eslesmeDurumu: String,
        val ekranAdi: String,
        val revizyon: String,
        val yon: String,
        val apkSurumKodu: Int,
        val apkUrl: String,
        val komutId: Int,
        val komut: String,
        val sunum: String = ""
    )

    /**
     * Posts a snapshot of the device's status and returns what the portal sends back. The body is
     * built before hazirla because it needs no token. The error fields are added only when both a
     * text and a positive time are given.
     */
    fun nabiz(ctx: Context, yon: String, revizyon: String, oynatilan: String, genislik: Int, yukseklik: Int, calismaSaniye: Long, indirmeHiziKbps: Int = 0, hataMetni: String = "", hataAni: Long = 0L): NabizCevabi {
        val govde = JSONObject()
            .put("device_id", Ayarlar.cihazId(ctx))
            .put("screen_name", Ayarlar.ekranAdi(ctx))
            .put("device_type", "android_native")
            .put("app_version", Ayarlar.surumEtiketi(ctx))
            .put("app_version_code", Ayarlar.surumKodu(ctx))
            .put("android_version", Build.VERSION.RELEASE ?: "?")
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("local_ip", yerelIp())
            .put("update_method", Guncelleme.yontem(ctx))
            .put("wifi_signal_dbm", Ayarlar.wifiSinyali(ctx))
            .put("connection_type", Ayarlar.baglantiTuru(ctx))
            .put("download_kbps", indirmeHiziKbps)
            .put("reported_orientation", yon)
            .put("playlist_revision", revizyon)
            .put("current_media", oynatilan)
            .put("screen_width", genislik)
            .put("screen_height", yukseklik)
            .put("screen_is_on", ekranAcikMi(ctx))
            .put("storage_total_bytes", ctx.filesDir.totalSpace)
            .put("storage_free_bytes", ctx.filesDir.usableSpace)
            .put("uptime_seconds", calismaSaniye)
            .put("ram_used_bytes", kullanilanBellek())
        // Son video hatasi (varsa)
        if (hataMetni.isNotBlank() && hataAni > 0L) {
            govde.put("video_error", hataMetni).put("video_error_at", hataAni)
        }
        hazirla(ctx)
        val url = Ayarlar.sunucu(ctx) + "/api/heartbeat.php"
        /**
         * On a non-2xx reply this throws ApiHatasi before the token check below. A 403 also starts
         * the background refresh. An aktif status with no usable token calls anahtarYenile on this
         * thread, subject to its throttle.
         */
        val c = postJson(url, govde)
        // Aktif cihaz jetonsuz kaldiysa jetonu yenile
        if (c.optString("pairing_status", "") == "aktif" && jeton.isNullOrBlank()) anahtarYenile(ctx)
        /**
         * Missing fields default to bekliyor for pairing_status and otomatik for orientation,
         * unlike the sync defaults.
         */
        return NabizCevabi(
            c.optString("pairing_status", "bekliyor"),
            c.optString("screen_name", ""),
            c.optString("revision_hash", ""),
            c.optString("orientation", "otomatik"),
            c.optInt("apk_surum_kodu", 0),
            c.optString("apk_url", ""),
            c.optInt("command_id", 0),
            c.optString("command", ""),
            c.optString("sunum", "")
        )
    }

    /**
     * An aktif value of false comes with empty defaults for all other fields.
     */
    data class SunumDurumu(
        val aktif: Boolean,
        val id: String = "",
        val rev: Int = 0,
        val sayfa: Int = 0,
        val sayfalar: List<Medya> = emptyList()
    )

    fun sunum(ctx: Context, gosterilen: Int): SunumDurumu {
        hazirla(ctx)
        val url = Ayarlar.sunucu(ctx) + "/api/sunum-cihaz.php?device_id=" +
            enc(Ayarlar.cihazId(ctx)) + "&gosterilen=" + gosterilen + "&ts=" + System.currentTimeMillis()
        val c = getJson(url)
        /**
         * Inactive replies return at once, without reading sayfalar.
         */
        if (!c.optBoolean("aktif", false)) return SunumDurumu(false)
        val dizi = c.optJSONArray("sayfalar") ?: JSONArray()
        val sayfalar = ArrayList<Medya>(dizi.length())
        for (i in 0 until dizi.length()) {
            val o = dizi.optJSONObject(i) ?: continue
            val u = o.optString("url", "")
            if (u.isBlank()) continue
            // Each page becomes an image Medya named by its array index (sayfa-1.jpg, sayfa-2.jpg
            // and so on), with display and duration 0. Ids default to sunum- plus the index.
            sayfalar.add(Medya(
                o.optString("id", "sunum-$i"), "image", "sayfa-${i + 1}.jpg", u,
                o.optLong("boyut", 0L), 0, 0.0, o.optString("ozet", ""), ""
            ))
        }
        return SunumDurumu(
            true,
            c.optString("id", ""),
            c.optInt("rev", 0),
            c.optInt("sayfa", 0),
            sayfalar
        )
    }

    fun komutSonucu(ctx: Context, komutId: Int, basarili: Boolean, mesaj: String) {
        hazirla(ctx)
        val url = Ayarlar.sunucu(ctx) + "/api/device-command-result.php"
        // The reply body is ignored. Only a non-2xx status surfaces, as ApiHatasi.
        postJson(url, JSONObject()
            .put("device_id", Ayarlar.cihazId(ctx))
            .put("command_id", komutId)
            .put("status", if (basarili) "completed" else "failed")
            .put("message", mesaj))
    }

    private fun kullanilanBellek(): Long {
        val rt = Runtime.getRuntime()
        // This is heap in use by this process's Java runtime, not device-wide memory.
        return rt.totalMemory() - rt.freeMemory()
    }

    private fun ekranAcikMi(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    private fun yerelIp(): String = try {
        // Returns the first non-loopback IPv4 address across all interfaces in enumeration order,
        // or empty when there is none or an error occurs.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress ?: ""
    } catch (_: Exception) { "" }

    // Ekran goruntusunu portala multipart olarak gonderir; dosya akis olarak yazilir.
    fun ekranGoruntusuGonder(ctx: Context, dosya: File) {
        hazirla(ctx)
        val sinir = "----VITRIN" + System.currentTimeMillis()
        val url = Ayarlar.sunucu(ctx) + "/api/device-screenshot.php"
        val c = baglanti(url)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$sinir")
            // The body holds a device_id text part, then the image part headed as screen.jpg with
            // type image/jpeg and the file bytes copied straight in, then the closing boundary
            // with trailing dashes.
            c.outputStream.buffered().use { out ->
                fun yaz(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                yaz("--$sinir\r\nContent-Disposition: form-data; name=\"device_id\"\r\n\r\n" +
                    Ayarlar.cihazId(ctx) + "\r\n")
                yaz("--$sinir\r\nContent-Disposition: form-data; name=\"image\"; " +
                    "filename=\"screen.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                dosya.inputStream().use { it.copyTo(out) }
                yaz("\r\n--$sinir--\r\n")
            }
            val govde = govdeOku(c)
            if (c.responseCode !in 200..299) {
                // The error message includes the status code and the raw reply body.
                throw ApiHatasi("Ekran görüntüsü HTTP ${c.responseCode}: $govde")
            }
        } finally { c.disconnect() }
    }

    fun indir(url: String, hedef: File, beklenenBoyut: Long = 0L, ilerleme: ((Int) -> Unit)? = null) {
        // Parcali indirme: yarim kalan ".indiriliyor" dosyasi Range istegiyle surdurulur;
        // sunucu 206 donmezse parca silinip sifirdan indirilir.
        val gecici = File(hedef.parentFile, hedef.name + ".indiriliyor")
        // A leftover partial file sets the resume offset. For example, 400 of 1000 expected bytes
        // requests bytes=400-.
        var baslangic = if (gecici.exists()) gecici.length() else 0L
        if (beklenenBoyut > 0 && baslangic >= beklenenBoyut) {
            // Parca beklenen boyuta ulasmis/asmis — sifirdan.
            gecici.delete(); baslangic = 0L
        }
        var c = baglanti(url)
        try {
            c.requestMethod = "GET"
            // Range is set only on the first connection. The retry below opens a fresh connection
            // without it.
            if (baslangic > 0) c.setRequestProperty("Range", "bytes=$baslangic-")
            var kod = c.responseCode
            if (baslangic > 0 && kod != 206) {
                // Range desteklenmedi: parca gecersiz — sifirdan
                c.disconnect()
                gecici.delete()
                baslangic = 0L
                c = baglanti(url)
                c.requestMethod = "GET"
                kod = c.responseCode
            }
            if (kod !in 200..299) throw ApiHatasi("indirilemedi HTTP $kod")
            // On a 206 reply this counts only the remaining bytes. It is -1 when the server sends
            // no length.
            val kalan = c.contentLength.toLong() // devam isteginde yalniz kalan bayt
            // The expected size wins when given. Otherwise a 206 reply adds the offset (e.g. 400 +
            // 600 = 1000), and any other reply uses the plain length.
            val toplam = when {
                beklenenBoyut > 0 -> beklenenBoyut
                kod == 206 -> baslangic + kalan
                else -> kalan
            }
            var alinan = baslangic
            var sonBildirilen = -1
            // The partial file is appended to when resuming and overwritten otherwise. Data is
            // copied in 256 KiB chunks.
            c.inputStream.buffered().use { girisAkisi ->
                FileOutputStream(gecici, baslangic > 0).use { cikisAkisi ->
                    val tampon = ByteArray(262144)
                    while (true) {
                        val okunan = girisAkisi.read(tampon)
                        if (okunan <= 0) break
                        cikisAkisi.write(tampon, 0, okunan)
                        alinan += okunan
                        if (toplam > 0 && ilerleme != null) {
                            // Progress is a percentage, reported only when it changes; e.g. 250 of
                            // 1000 bytes gives 25. With no known total, no progress is sent.
                            val y = (alinan * 100 / toplam).toInt().coerceIn(0, 100)
                            if (y != sonBildirilen) { sonBildirilen = y; ilerleme(y) }
                        }
                    }
                    cikisAkisi.flush()
                }
            }
            // With a known total, a size mismatch keeps the partial file and throws, so a later
            // call resumes from it.
            if (toplam > 0 && gecici.length() != toplam) {
                throw ApiHatasi("eksik indirme (${gecici.length()}/${toplam})")
            }
            if (hedef.exists()) hedef.delete()
            // The target is replaced only after a complete download. If renaming fails, the file
            // is copied instead and the partial file removed.
            if (!gecici.renameTo(hedef)) { gecici.copyTo(hedef, overwrite = true); gecici.delete() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * URL-encodes query values using UTF-8 form encoding.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
