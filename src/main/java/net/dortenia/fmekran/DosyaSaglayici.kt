/*
 * Exposes files from the app's files/guncelleme folder to other apps, read-only, through content
 * URIs. Each request's last path segment is reduced to a bare file name and resolved inside that
 * folder, and only an existing regular file is served. openFile and query both use this same
 * resolution step, so a URI rejected there gives null from either one. insert, update and delete
 * change nothing.
 */
package net.dortenia.fmekran

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File

/**
 * Güncelleme APK'sını `files/guncelleme/` altından salt okunur açan küçük bir ContentProvider.
 * Yalnız `guncelleme/` kökü altındaki basit dosya adlarına izin verir (yol gezinmesi yok).
 */
class DosyaSaglayici : ContentProvider() {

    private fun kokKlasor(): File? =
        context?.let { File(it.filesDir, "guncelleme") }

    /** İstekteki dosyayı güvenli biçimde çöz; köke kaçarsa veya yoksa null. */
    private fun dosyaCoz(uri: Uri): File? {
        val kok = kokKlasor() ?: return null
        val ad = uri.lastPathSegment ?: return null
        // File(ad).name drops any directory part, so a segment like "../x.apk" becomes "x.apk"
        // inside the folder.
        val aday = File(kok, File(ad).name) // yol gezinmesine kapat: yalnız dosya adı
        // Canonical paths resolve "." and ".." parts and symbolic links; if either path cannot be
        // computed, the request is refused.
        val kokYol = try { kok.canonicalPath } catch (e: Exception) { return null }
        val adayYol = try { aday.canonicalPath } catch (e: Exception) { return null }
        if (!adayYol.startsWith(kokYol)) return null
        // Directories and missing files are rejected here, so openFile only ever opens a regular
        // file.
        if (!aday.isFile) return null
        return aday
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mod: String): ParcelFileDescriptor? {
        val dosya = dosyaCoz(uri) ?: return null
        return ParcelFileDescriptor.open(dosya, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        sutunlar: Array<out String>?,
        secim: String?,
        secimArgumanlari: Array<out String>?,
        siralama: String?,
    ): Cursor? {
        val dosya = dosyaCoz(uri) ?: return null
        // With no projection, both the name and size columns are returned.
        val istenen = sutunlar ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val basliklar = ArrayList<String>(istenen.size)
        val degerler = ArrayList<Any>(istenen.size)
        for (s in istenen) {
            // Unknown column names are skipped, so a projection with only unsupported names gives
            // a one-row cursor with no columns.
            when (s) {
                OpenableColumns.DISPLAY_NAME -> { basliklar.add(s); degerler.add(dosya.name) }
                OpenableColumns.SIZE -> { basliklar.add(s); degerler.add(dosya.length()) }
            }
        }
        // The cursor holds exactly one row, with values in the order the columns were requested.
        return MatrixCursor(basliklar.toTypedArray(), 1).apply { addRow(degerler.toTypedArray()) }
    }

    override fun insert(uri: Uri, degerler: ContentValues?): Uri? = null
    override fun update(uri: Uri, degerler: ContentValues?, secim: String?, args: Array<out String>?): Int = 0
    override fun delete(uri: Uri, secim: String?, args: Array<out String>?): Int = 0
}
