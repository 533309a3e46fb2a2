// Portal stand-in (the real portal is a server that commands the players and is not rebuilt).
// Serves HTTPS on 127.0.0.1:443 for portal.player.example; the name reaches this machine through
// the JVM's hosts file and trust store (see README), not through code. Every answer is computed
// from the data folder the operator fills and from what the player sent:
//   yayin.json   the broadcast (fields Api.yayin reads); missing -> "atanmadi"
//   apk.json     offered APK: {"surum_kodu", "surum_adi", "url", "boyut"}
//   sunum.json   open presentation: {"id", "rev", "sayfa", "sayfalar": [{id, url, boyut, ozet}]}
//   cihazlar.json  written here: one record per device (code, status, token, queued command)
//   nabiz/<device_id>.json  written here: the last heartbeat; ekran/<device_id>.jpg: screenshots
// Panel (the operator's side): POST /panel/onayla?kod=&ad=, /panel/komut?device_id=&komut=,
// /panel/kaldir?device_id=. Any other GET serves the file at that path (Range: bytes=N- -> 206).
package portalyedek

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PortalYedegi(val klasor: File, port: Int = 443) {
    private val cihazlarDosyasi = File(klasor, "cihazlar.json")
    private val cihazlar: JSONObject =
        if (cihazlarDosyasi.isFile) JSONObject(cihazlarDosyasi.readText()) else JSONObject()
    private val rastgele = SecureRandom()
    // Komut kimlikleri yeniden başlatmada da tekrarlanmasın diye saatten başlar.
    private var komutSayac = (System.currentTimeMillis() / 1000).toInt()
    private val havuz = Executors.newFixedThreadPool(4)
    private val sunucu: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val sifre = System.getProperty("portal.sifre", "").toCharArray()
        val depo = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("portal.keystore")).use { depo.load(it, sifre) }
        val anahtarlar = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        anahtarlar.init(depo, sifre)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(anahtarlar.keyManagers, null, null)
        sunucu.httpsConfigurator = HttpsConfigurator(ssl)
        sunucu.createContext("/") { d -> try { karsila(d) } catch (h: Exception) { yanit(d, 500, hata(500, h.toString())) } finally { d.close() } }
        sunucu.executor = havuz
        sunucu.start()
    }

    fun kapat() { sunucu.stop(0); havuz.shutdownNow() }

    // ---- panel ----
    @Synchronized fun onayla(kod: String, ekranAdi: String): Boolean {
        val k = cihazlar.keys().asSequence().map { cihazlar.getJSONObject(it) }.firstOrNull { it.optString("code") == kod } ?: return false
        k.put("status", "aktif").put("screen_name", ekranAdi).put("device_token", jetonUret())
        kaydet()
        return true
    }

    @Synchronized fun komutEkle(cihazId: String, komut: String): Int {
        val k = cihazlar.optJSONObject(cihazId) ?: return 0
        val id = ++komutSayac
        k.put("command_id", id).put("command", komut)
        kaydet()
        return id
    }

    @Synchronized fun kaldir(cihazId: String) { cihazlar.remove(cihazId); kaydet() }

    @Synchronized fun cihaz(cihazId: String): JSONObject? = cihazlar.optJSONObject(cihazId)?.let { JSONObject(it.toString()) }

    // ---- istekler ----
    // Dosyalar kilitsiz sunulur; API ve panel cevapları cihaz kayıtları üzerinde tek tek işlenir.
    private fun karsila(d: HttpExchange) {
        val yol = d.requestURI.path
        if (yol.startsWith("/api/") || yol.startsWith("/panel/")) api(d, yol) else dosya(d, yol)
    }

    @Synchronized private fun api(d: HttpExchange, yol: String) {
        val q = sorgu(d.requestURI.rawQuery)
        val govde = d.requestBody.readBytes()
        val json = { if (govde.isEmpty()) JSONObject() else JSONObject(String(govde, Charsets.UTF_8)) }
        when (yol) {
            "/panel/onayla" -> yanit(d, if (onayla(q["kod"] ?: "", q["ad"] ?: "")) 200 else 404, JSONObject())
            "/panel/komut" -> yanit(d, 200, JSONObject().put("command_id", komutEkle(q["device_id"] ?: "", q["komut"] ?: "")))
            "/panel/kaldir" -> { kaldir(q["device_id"] ?: ""); yanit(d, 200, JSONObject()) }
            "/api/pair.php" -> eslesme(d, if (d.requestMethod == "POST") json() else JSONObject(q as Map<*, *>))
            "/api/zaman.php" -> yanit(d, 200, JSONObject().put("t", System.currentTimeMillis()))
            "/api/heartbeat.php" -> json().let { b -> cihazli(d, b.optString("device_id")) { k -> nabiz(d, k, b) } }
            "/api/sync.php" -> cihazli(d, q["device_id"] ?: "") { k -> yayin(d, k, q.containsKey("sadece_revizyon")) }
            "/api/sunum-cihaz.php" -> cihazli(d, q["device_id"] ?: "") { yanit(d, 200, sunum()) }
            "/api/device-command-result.php" -> json().let { b ->
                cihazli(d, b.optString("device_id")) { k ->
                    if (k.optInt("command_id") == b.optInt("command_id")) { k.remove("command_id"); k.remove("command") }
                    k.put("son_komut_sonucu", b)
                    kaydet()
                    yanit(d, 200, JSONObject().put("ok", true))
                }
            }
            "/api/device-screenshot.php" -> ekranGoruntusu(d, govde)
            "/api/apk.php" -> cihazli(d, q["device_id"] ?: "") {
                val apk = oku("apk.json")
                val yeni = apk != null && apk.optInt("surum_kodu") > (q["version_code"]?.toIntOrNull() ?: 0)
                yanit(d, 200, if (yeni) JSONObject(apk.toString()).put("apk_var", true) else JSONObject().put("apk_var", false))
            }
            else -> yanit(d, 404, hata(404, "bilinmeyen adres"))
        }
    }

    private fun eslesme(d: HttpExchange, b: JSONObject) {
        val id = b.optString("device_id")
        val sir = b.optString("cihaz_sirri")
        var k = cihazlar.optJSONObject(id)
        if (k == null) {
            if (b.optString("action") != "kod_al" || id.isBlank()) return yanit(d, 404, hata(404, "ekran bulunamadi"))
            k = JSONObject().put("code", kodUret()).put("status", "bekliyor").put("cihaz_sirri", sir)
                .put("screen_name", b.optString("screen_name")).put("location", "")
            cihazlar.put(id, k)
            kaydet()
        }
        if (k.optString("cihaz_sirri") != sir) return yanit(d, 403, hata(403, "cihaz sirri uyusmuyor"))
        val p = JSONObject().put("code", k.optString("code")).put("status", k.optString("status"))
            .put("screen_name", k.optString("screen_name")).put("location", k.optString("location"))
        if (k.optString("status") == "aktif") p.put("device_token", k.optString("device_token"))
        yanit(d, 200, JSONObject().put("pairing", p))
    }

    // Bilinmeyen cihaz 404; onaylı cihaz jetonsuz ya da yanlış jetonla 403.
    private fun cihazli(d: HttpExchange, id: String, islem: (JSONObject) -> Unit) {
        val k = cihazlar.optJSONObject(id) ?: return yanit(d, 404, hata(404, "ekran bulunamadi"))
        if (k.optString("status") == "aktif" && d.requestHeaders.getFirst("X-FM-Device-Token") != k.optString("device_token"))
            return yanit(d, 403, hata(403, "cihaz jetonu gecersiz"))
        islem(k)
    }

    private fun nabiz(d: HttpExchange, k: JSONObject, b: JSONObject) {
        File(klasor, "nabiz").mkdirs()
        File(klasor, "nabiz/${guvenliAd(b.optString("device_id"))}.json")
            .writeText(b.put("alindi", System.currentTimeMillis()).put("jeton", d.requestHeaders.getFirst("X-FM-Device-Token") ?: "").toString(2))
        val y = yayinJson(k)
        val apk = oku("apk.json")
        val c = JSONObject().put("pairing_status", k.optString("status")).put("screen_name", k.optString("screen_name"))
            .put("revision_hash", y.optString("revision_hash")).put("orientation", y.optString("orientation", ""))
            .put("apk_surum_kodu", apk?.optInt("surum_kodu") ?: 0).put("apk_url", apk?.optString("url") ?: "")
            .put("sunum", oku("sunum.json")?.optString("id") ?: "")
        if (k.has("command_id")) c.put("command_id", k.optInt("command_id")).put("command", k.optString("command"))
        yanit(d, 200, c)
    }

    private fun yayinJson(k: JSONObject): JSONObject {
        val f = File(klasor, "yayin.json")
        if (k.optString("status") != "aktif" || !f.isFile)
            return JSONObject().put("atanmadi", true).put("items", JSONArray()).put("revision_hash", "atanmadi")
        val metin = f.readText()
        return JSONObject(metin).put("revision_hash", ozet(metin.toByteArray()))
    }

    private fun yayin(d: HttpExchange, k: JSONObject, sadeceRevizyon: Boolean) {
        val y = yayinJson(k)
        if (!sadeceRevizyon) return yanit(d, 200, y)
        yanit(d, 200, JSONObject().put("revision_hash", y.optString("revision_hash"))
            .put("orientation", y.optString("orientation", "landscape")).put("fit", y.optString("fit", "doldur")))
    }

    private fun sunum(): JSONObject = oku("sunum.json")?.put("aktif", true) ?: JSONObject().put("aktif", false)

    // multipart: device_id ve image parçaları; görüntü ekran/<device_id>.jpg olarak saklanır.
    private fun ekranGoruntusu(d: HttpExchange, govde: ByteArray) {
        val sinir = ("--" + (d.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=")).toByteArray()
        val parcalar = HashMap<String, ByteArray>()
        var i = bul(govde, sinir, 0)
        while (i >= 0) {
            val bas = i + sinir.size + 2
            val son = bul(govde, sinir, bas)
            if (son < 0) break
            val baslikSonu = bul(govde, "\r\n\r\n".toByteArray(), bas)
            val baslik = String(govde, bas, baslikSonu - bas)
            val ad = Regex("name=\"([^\"]+)\"").find(baslik)?.groupValues?.get(1) ?: ""
            parcalar[ad] = govde.copyOfRange(baslikSonu + 4, son - 2)
            i = son
        }
        val id = String(parcalar["device_id"] ?: ByteArray(0)).trim()
        val resim = parcalar["image"]
        if (cihazlar.optJSONObject(id) == null || resim == null) return yanit(d, 404, hata(404, "ekran bulunamadi"))
        File(klasor, "ekran").mkdirs()
        File(klasor, "ekran/${guvenliAd(id)}.jpg").writeBytes(resim)
        yanit(d, 200, JSONObject().put("ok", true))
    }

    private fun dosya(d: HttpExchange, yol: String) {
        val f = File(klasor, yol).canonicalFile
        if (!f.path.startsWith(klasor.canonicalPath + File.separator) || !f.isFile) return yanit(d, 404, hata(404, "dosya yok"))
        val bas = Regex("bytes=(\\d+)-").find(d.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toLong() ?: -1L
        val uzunluk = f.length()
        if (bas >= uzunluk) return yanit(d, 416, hata(416, "aralik disi"))
        if (bas >= 0) d.responseHeaders.add("Content-Range", "bytes $bas-${uzunluk - 1}/$uzunluk")
        d.sendResponseHeaders(if (bas >= 0) 206 else 200, uzunluk - maxOf(bas, 0L))
        FileInputStream(f).use { g -> g.skip(maxOf(bas, 0L)); g.copyTo(d.responseBody) }
    }

    // ---- yardımcılar ----
    private fun yanit(d: HttpExchange, kod: Int, j: JSONObject) {
        val b = j.toString().toByteArray(Charsets.UTF_8)
        d.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        d.sendResponseHeaders(kod, b.size.toLong())
        d.responseBody.write(b)
    }

    private fun hata(kod: Int, mesaj: String) = JSONObject().put("mesaj", "HTTP $kod: $mesaj")
    private fun oku(ad: String): JSONObject? = File(klasor, ad).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    private fun kaydet() = cihazlarDosyasi.writeText(cihazlar.toString(2))
    private fun guvenliAd(s: String) = s.replace(Regex("[^A-Za-z0-9_-]"), "_")
    private fun ozet(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }
    private fun jetonUret() = ByteArray(24).also { rastgele.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun kodUret(): String {
        val harfler = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..6).map { harfler[rastgele.nextInt(harfler.length)] }.joinToString("")
    }

    private fun sorgu(ham: String?): Map<String, String> = (ham ?: "").split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun bul(dizi: ByteArray, aranan: ByteArray, bas: Int): Int {
        for (i in bas..dizi.size - aranan.size) {
            if ((aranan.indices).all { dizi[i + it] == aranan[it] }) return i
        }
        return -1
    }
}
