package net.dortenia.fmekran

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet

/**
 * Tasarım sayfalarının yerel kopyalarını, adresin SHA-1 özetiyle adlandırılmış dosyalarda saklar.
 */
class TasarimOnbellek(ctx: Context) {
    private val kok = File(ctx.filesDir, "tasarim").apply { if (!exists()) mkdirs() }
    private val indiriliyor: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private fun ad(url: String): String {
        // The name is always 40 hex characters plus ".html", whatever characters the address
        // holds.
        val h = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        return h.joinToString("") { "%02x".format(it) } + ".html"
    }

    fun dosya(url: String) = File(kok, ad(url))

    /** Cache varsa yazısını döndürür; yoksa null. */
    fun oku(m: Api.Medya): String? {
        if (m.cevrimdisiUrl.isBlank()) return null
        val f = dosya(m.cevrimdisiUrl)
        return try {
            if (f.isFile && f.length() > 0) f.readText(Charsets.UTF_8) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tasarım sayfasını indirip yerel kopya olarak yazar. Zorlanmadıkça 20 dakikadan
     * yeni bir kopya varsa atlanır. Hata yalnızca loglanır.
     */
    fun hazirla(m: Api.Medya, zorla: Boolean = false) {
        val url = m.cevrimdisiUrl
        if (url.isBlank()) return
        val f = dosya(url)
        if (!zorla && f.isFile && f.length() > 0 &&
            System.currentTimeMillis() - f.lastModified() < 20 * 60_000) return
        // Aynı adres için eşzamanlı indirmeler çakışmasın.
        if (!indiriliyor.add(url)) return
        try {
            val html = Api.getHam(url)
            // A short reply or one without a canvas is rejected, so the existing good copy is
            // kept.
            if (html.length < 200 || !html.contains("<canvas")) {
                throw IllegalStateException("beklenmeyen yan\u0131t")
            }
            // Writing to a .tmp file first means readers never see a half-written copy under the
            // final name.
            val gecici = File(kok, f.name + ".tmp")
            gecici.writeText(html, Charsets.UTF_8)
            // If the rename fails, the old copy is removed and the rename is tried once more.
            if (!gecici.renameTo(f)) { f.delete(); gecici.renameTo(f) }
        } catch (h: Exception) {
            Log.w("DORTENIA", "tasarim kopyasi indirilemedi: ${m.ad}", h)
        } finally {
            // Always released, so a failed download can be retried by a later call.
            indiriliyor.remove(url)
        }
    }

    /** Kopyayı arka planda tazeler. */
    fun arkadaTazele(m: Api.Medya) {
        if (m.cevrimdisiUrl.isBlank()) return
        // As a daemon thread it does not keep the process alive. The freshness check still
        // applies.
        Thread({ hazirla(m, zorla = false) }, "tasarim-kopya").apply { isDaemon = true }.start()
    }

    /** Güncel listeye ait olmayan tasarım kopyalarını siler; .tmp dosyalarına dokunmaz. */
    fun temizle(gecerli: List<Api.Medya>) {
        val korunacak = gecerli.filter { it.cevrimdisiUrl.isNotBlank() }
            .map { ad(it.cevrimdisiUrl) }
            .toHashSet()
        // listFiles returns null if the folder cannot be read, and then nothing is deleted.
        kok.listFiles()?.forEach { dosya ->
            if (dosya.isFile && dosya.name !in korunacak && !dosya.name.endsWith(".tmp"))
                dosya.delete()
        }
    }
}
