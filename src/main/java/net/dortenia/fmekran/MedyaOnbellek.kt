/*
 * Keeps media files and cover images in a "medya" folder under the app's private files directory.
 * Each file is named from the item's id and a stamp, so the same item always maps to the same
 * path. hazirla checks the file against the expected size, downloads it through Api.indir when it
 * is missing or incomplete, and records a rough download speed. Covers follow the same pattern but
 * return null on failure. temizle deletes files that do not belong to a given list.
 */
package net.dortenia.fmekran

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Medya dosyalarını cihazda saklar; eksik olanları indirir.
 */
class MedyaOnbellek(ctx: Context) {
    /**
     * The folder is created when the object is built, so later file paths can rely on it existing.
     */
    private val kok = File(ctx.filesDir, "medya").apply { if (!exists()) mkdirs() }
    /**
     * Written inside the synchronized hazirla but read without the lock, so it is volatile.
     */
    @Volatile
    var sonHizKbps: Int = 0
        private set

    fun dosya(m: Api.Medya): File {
        val uzanti = uzantiBul(m)
        // A changed ozet yields a new file name, so an outdated copy is never taken as ready.
        val damga = if (m.ozet.isNotBlank()) m.ozet.take(16) else m.id.hashCode().toString()
        // Characters other than letters, digits, "_" and "-" become "_", capped at 40 characters;
        // for example "a/b c" becomes "a_b_c".
        val ad = m.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
        return File(kok, "${ad}_${damga}.$uzanti")
    }

    /** Dosyası tam ve sağlam mı? (boyut biliniyorsa kesin boyut kontrolü) */
    fun hazirMi(m: Api.Medya): Boolean {
        // Items with harici set are never stored locally and always count as ready.
        if (m.harici) return true
        val f = dosya(m)
        if (!f.exists() || f.length() <= 0L) return false
        // When the size is known, a shorter or longer file counts as incomplete.
        if (m.boyut > 0L) return f.length() == m.boyut
        return true
    }

    /** Dosya hazır değilse indirir, dosyayı döndürür. */
    @Synchronized
    fun hazirla(m: Api.Medya, ilerleme: ((Int) -> Unit)? = null): File {
        val hedef = dosya(m)
        if (hazirMi(m)) return hedef
        if (hedef.exists()) hedef.delete()
        val basla = System.currentTimeMillis()
        val geciciVar = File(hedef.parentFile, hedef.name + ".indiriliyor")
        // Bytes already in the ".indiriliyor" file before this call are subtracted below so they
        // are not counted toward the speed.
        val oncekiBoyut = if (geciciVar.exists()) geciciVar.length() else 0L
        Api.indir(m.url, hedef, m.boyut, ilerleme)
        // İndirme hızını ölç (KB/sn) — yeni bir dosya tamamlandığında güncellenir.
        val gecen = System.currentTimeMillis() - basla
        val inen = (hedef.length() - oncekiBoyut).coerceAtLeast(0)
        // Runs shorter than 500 ms are ignored. For example, 2,048,000 new bytes in 1000 ms gives
        // 2000 KB/s.
        if (gecen > 500 && inen > 0) {
            sonHizKbps = (inen * 1000 / gecen / 1024).toInt()
        }
        return hedef
    }

    // --- Kapak görseli ---
    fun kapakDosyasi(m: Api.Medya): File {
        // Cover names use only the stamp, not the id.
        val damga = if (m.ozet.isNotBlank()) m.ozet.take(16) else m.id.hashCode().toString()
        return File(kok, "kapak_${damga}.jpg")
    }
    fun kapakHazirMi(m: Api.Medya): Boolean {
        if (m.kapak.isBlank()) return false
        val f = kapakDosyasi(m)
        return f.exists() && f.length() > 0L
    }
    /** Kapağı sessizce indirir; hata olursa null döner. */
    fun kapakHazirla(m: Api.Medya): File? {
        if (m.kapak.isBlank()) return null
        val hedef = kapakDosyasi(m)
        if (kapakHazirMi(m)) return hedef
        try { Api.indir(m.kapak, hedef); return hedef }
        catch (e: Exception) { return null }
    }

    /** Geçerli listede olmayan yerel dosyaları temizler. */
    fun temizle(gecerli: List<Api.Medya>) {
        val tutulacak = HashSet<String>()
        gecerli.filterNot { it.harici }.forEach { m ->
            tutulacak.add(dosya(m).name)
            // Partly downloaded files of kept items survive cleanup.
            tutulacak.add(dosya(m).name + ".indiriliyor")
            if (m.kapak.isNotBlank()) tutulacak.add(kapakDosyasi(m).name)
        }
        // Subdirectories are left alone, and a null listing deletes nothing.
        kok.listFiles()?.forEach { if (it.isFile && it.name !in tutulacak) it.delete() }
    }

    fun toplamBoyut(): Long = kok.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    private fun uzantiBul(m: Api.Medya): String {
        val adUzanti = m.ad.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Name extensions of 2–5 letters or digits are accepted, so "menu.JPEG" gives "jpeg".
        if (adUzanti.length in 2..5 && adUzanti.all { it.isLetterOrDigit() }) return adUzanti
        // The query string is dropped, so ".../v.MP4?t=1" gives "mp4".
        val urlUzanti = m.url.substringAfterLast('.', "").substringBefore('?').lowercase(Locale.ROOT)
        if (urlUzanti.length in 2..5 && urlUzanti.all { it.isLetterOrDigit() }) return urlUzanti
        return if (m.video) "mp4" else "jpg"
    }
}
