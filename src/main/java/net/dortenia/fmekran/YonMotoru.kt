/*
 * Maps a free-form orientation command, including null or unknown text, to one of four canonical
 * values and decides whether the stage must rotate. hesapla compares portrait or landscape against
 * the screen's own aspect and rotates when they disagree. A rotation returns plus or minus 90
 * degrees with width and height swapped. Video-wall mode and "otomatik" never rotate.
 */
package net.dortenia.fmekran

/**
 * Sunucudan gelen ekran yönü komutunu normalize eder ve döndürme gerekip
 * gerekmediğini hesaplar: videoDuvari kapsamındaki yayın hiçbir koşulda
 * döndürülmez; portre/yatay komutu cihazın yönüyle uyuşmazsa döndürülür.
 */
object YonMotoru {
    data class Sonuc(
        val komut: String,
        val donmeli: Boolean,
        val derece: Float,
        val sahneGenislik: Int,
        val sahneYukseklik: Int
    )

    fun normalize(ham: String?): String {
        val r = ham?.trim()?.lowercase() ?: ""
        return when (r) {
            "portrait_right", "portrait-right", "portrait", "dikey", "dikey_sag" -> "portrait_right"
            "portrait_left", "portrait-left", "dikey_sol" -> "portrait_left"
            "landscape", "yatay" -> "landscape"
            else -> "otomatik"
        }
    }

    fun hesapla(ham: String?, ekranW: Int, ekranH: Int, videoDuvari: Boolean): Sonuc {
        val komut = normalize(ham)
        val guvenliW = ekranW.coerceAtLeast(1)
        val guvenliH = ekranH.coerceAtLeast(1)
        val cihazDikey = guvenliH > guvenliW
        val portre = komut == "portrait_right" || komut == "portrait_left"
        val yonGerekli = !videoDuvari && komut != "otomatik"
        // For example, "portrait_left" on a 1920x1080 screen gives portre true and cihazDikey
        // false. So donmeli is true, derece is -90, and the stage is 1080 wide and 1920 high.
        val donmeli = yonGerekli && portre != cihazDikey
        val derece = if (!donmeli) 0f else if (komut == "portrait_left") -90f else 90f
        return Sonuc(
            komut = komut,
            donmeli = donmeli,
            derece = derece,
            sahneGenislik = if (donmeli) guvenliH else guvenliW,
            sahneYukseklik = if (donmeli) guvenliW else guvenliH
        )
    }
}
