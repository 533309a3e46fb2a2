/*
 * Draws the timed menu, price, text and shape areas of the current media item over it. Positions
 * and sizes are fractions of the view's size. medyayiAyarla loads a media item's areas and resets
 * the clock. zamaniAyarla then feeds the playback time in seconds and requests a redraw. Each
 * onDraw pass draws only the areas active at that time, shapes before text. Each area gets an
 * entry animation based on time since its start, an optional gradient or soft background, and
 * formatted text that is shrunk to fit its box.
 */
package net.dortenia.fmekran

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

/** Medya üzerine çizilen menü/fiyat alanları. */
class MenuKatmani @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * One Paint is shared by all areas, so shader, alpha and shadow are reset on every pass.
     */
    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alanlar = emptyList<Api.MenuAlani>()
    private var saniye = 0.0

    init {
        // Needed so onDraw is called for this overlay.
        setWillNotDraw(false)
        // Not clickable, so the overlay does not take touches.
        isClickable = false
        isFocusable = false
    }

    fun medyayiAyarla(medya: Api.Medya?) {
        alanlar = medya?.menuAlanlari ?: emptyList()
        saniye = 0.0
        visibility = if (alanlar.isEmpty()) GONE else VISIBLE
        invalidate()
    }

    fun zamaniAyarla(deger: Double) {
        // With no areas there is nothing to redraw.
        if (alanlar.isEmpty()) return
        saniye = deger.coerceAtLeast(0.0)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Şekiller önce, yazılar üstte çizilir.
        alanlar.sortedBy { if (it.tur == "sekil") 0 else 1 }.forEach { menu ->
            if (saniye + 0.05 < menu.baslangic ||
                (menu.bitis > 0 && saniye >= menu.bitis)) return@forEach
            val solO = menu.x * width
            val ustO = menu.y * height
            // The right and bottom edges are clamped to the view, so x=0.8 with genislik=0.3 ends
            // at the full width.
            val sagO = (menu.x + menu.genislik).coerceAtMost(1f) * width
            val altO = (menu.y + menu.yukseklik).coerceAtMost(1f) * height
            val animKutu = RectF(solO, ustO, sagO, altO)
            var kutu = animKutu
            // A price area with maskeOran below 1 narrows only its background, anchored by hiza.
            // For example, a 200 px box with 0.5 gives 100 px. The text still uses animKutu.
            if (menu.tur == "fiyat" && menu.maskeOran < 0.999f) {
                val w = animKutu.width() * menu.maskeOran
                kutu = when (menu.hiza) {
                    "left" -> RectF(animKutu.left, animKutu.top, animKutu.left + w, animKutu.bottom)
                    "center" -> RectF(animKutu.centerX() - w / 2, animKutu.top, animKutu.centerX() + w / 2, animKutu.bottom)
                    else -> RectF(animKutu.right - w, animKutu.top, animKutu.right, animKutu.bottom)
                }
            }
            val gecen = (saniye - menu.baslangic).coerceAtLeast(0.0)
            // Entry progress runs from 0 to 1. With animasyonSure 0.5, the value is 0.5 at 0.25 s
            // after baslangic.
            val giris = (gecen / menu.animasyonSure).coerceIn(0.0, 1.0).toFloat()
            val alfa = if (menu.animasyon == "belir") giris else 1f
            // The offset shrinks to zero as the entry finishes. "sol" starts 18% of the width to
            // the left.
            val kayma = 1f - giris
            val dx = when (menu.animasyon) {
                "sol" -> -width * 0.18f * kayma
                "sag" -> width * 0.18f * kayma
                else -> 0f
            }
            val dy = if (menu.animasyon == "yukari") height * 0.12f * kayma else 0f
            // "yaklas" grows the box from 55% to full size. "nabiz" pulses ±3.5% with a one-second
            // period.
            val olcek = when (menu.animasyon) {
                "yaklas" -> 0.55f + 0.45f * giris
                "nabiz" -> 1f + sin(saniye * PI * 2).toFloat() * 0.035f
                else -> 1f
            }
            // This save is matched by the restore at the shape exit or at the end of the loop.
            c.save()
            c.translate(dx, dy)
            c.scale(olcek, olcek, animKutu.centerX(), animKutu.centerY())

            boya.style = Paint.Style.FILL
            val renk1 = renk(menu.zemin, 0x00000000)
            // With no second colour, the gradient runs from renk1 to renk1, which gives a solid
            // fill.
            val renk2 = renk(menu.zemin2, renk1)
            boya.shader = null
            // The background is skipped only when both colours are fully transparent.
            if (Color.alpha(renk1) > 0 || Color.alpha(renk2) > 0) {
                boya.shader = LinearGradient(
                    kutu.left, kutu.top, kutu.right, kutu.top, renk1, renk2, Shader.TileMode.CLAMP
                )
                if (menu.zeminModu == "yumusak" && menu.yumusaklik > 0f) {
                    // Glow layers get tighter and stronger: katman 3 has alpha 18 and katman 1 has
                    // alpha 34, times alfa. With yumusaklik 6 and density 2, the outer margin is
                    // 12 px.
                    for (katman in 3 downTo 1) {
                        val pay = menu.yumusaklik * resources.displayMetrics.density * katman / 3f
                        boya.alpha = ((42 - katman * 8) * alfa).toInt().coerceIn(0, 255)
                        c.drawRoundRect(RectF(
                            kutu.left - pay, kutu.top - pay * 0.35f,
                            kutu.right + pay, kutu.bottom + pay * 0.35f
                        ), 8f + pay, 8f + pay, boya)
                    }
                }
                boya.alpha = (255 * alfa).toInt()
                c.drawRoundRect(kutu, 8f, 8f, boya)
            }
            boya.shader = null
            // Shapes have no text, so the canvas is restored before moving on.
            if (menu.tur == "sekil") { c.restore(); return@forEach }

            boya.color = renk(menu.renk, 0xffffffff.toInt())
            // yaziBoyutu is relative to a 1920 px tall portrait or 1080 px tall landscape frame. A
            // size of 48 on a 960 px portrait view gives 24 px, capped at 82% of the box height
            // and at least 6.
            val olcekYuksek = if (height > width) 1920f else 1080f
            boya.textSize = (menu.yaziBoyutu * height / olcekYuksek).coerceAtMost(animKutu.height() * 0.82f).coerceAtLeast(6f)
            boya.typeface = if (menu.kalinlik >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            boya.textAlign = when (menu.hiza) {
                "left" -> Paint.Align.LEFT
                "center" -> Paint.Align.CENTER
                else -> Paint.Align.RIGHT
            }
            val sayi = fiyat(menu.fiyat)
            val simge = para(menu.para)
            boya.alpha = (255 * alfa).toInt()
            if (menu.golge) boya.setShadowLayer(1.5f * resources.displayMetrics.density, 0f, 1f, Color.argb(120, 0, 0, 0))
            else boya.clearShadowLayer()
            // "metin" and "tarih" show literal text. "urun" fills the bicim template. Other types
            // take a preset price format or the same template.
            val metin = when (menu.tur) {
                "metin", "tarih" -> menu.metin
                "urun" -> menu.bicim
                    .replace("{urun}", menu.urunAdi)
                    .replace("{fiyat}", sayi)
                    .replace("{para}", simge)
                else -> when (menu.bicim) {
                    "tl" -> "$sayi TL"
                    "once" -> "$simge $sayi"
                    "sonra" -> "$sayi$simge"
                    else -> menu.bicim
                        .replace("{urun}", menu.urunAdi)
                        .replace("{fiyat}", sayi)
                        .replace("{para}", simge)
                }
            }
            val yatayPay = 6f
            val kullanilabilir = (animKutu.width() - yatayPay * 2).coerceAtLeast(4f)
            val metinGen = boya.measureText(metin)
            // Text wider than the box minus 6 px side margins is shrunk in proportion. For
            // example, 300 px of text in 150 px is halved.
            if (metinGen > kullanilabilir && metinGen > 0f) {
                boya.textSize = (boya.textSize * kullanilabilir / metinGen).coerceAtLeast(6f)
            }
            val x = when (boya.textAlign) {
                Paint.Align.LEFT -> animKutu.left + yatayPay
                Paint.Align.CENTER -> animKutu.centerX()
                else -> animKutu.right - yatayPay
            }
            val fm = boya.fontMetrics
            // Offsets the baseline by half of ascent plus descent, which centres the glyphs
            // vertically.
            val y = animKutu.centerY() - (fm.ascent + fm.descent) / 2f
            c.save()
            c.clipRect(animKutu)
            c.drawText(metin, x, y, boya)
            // Cleared so the shadow does not carry over to the next area.
            boya.clearShadowLayer()
            c.restore()
            c.restore()
        }
    }

    private fun fiyat(v: Double): String {
        val f = NumberFormat.getNumberInstance(Locale("tr", "TR")).apply {
            // Whole values drop decimals. With Turkish formatting, 25.0 becomes "25" and 1250.5
            // becomes "1.250,50".
            minimumFractionDigits = if (v % 1.0 == 0.0) 0 else 2
            maximumFractionDigits = 2
        }
        return f.format(v)
    }

    /**
     * Unknown currency codes are shown as given.
     */
    private fun para(kod: String) = when (kod.uppercase(Locale.ROOT)) {
        "TRY" -> "₺"; "USD" -> "$"; "EUR" -> "€"; "GBP" -> "£"
        else -> kod
    }

    private fun renk(deger: String, varsayilan: Int): Int = try {
        val temiz = deger.trim()
        // #RRGGBBAA biçimi Android'in #AARRGGBB biçimine çevrilir.
        if (temiz.matches(Regex("^#[0-9a-fA-F]{8}$")))
            // Moves the alpha pair to the front, so "#11223380" becomes "#80112233". Any parse
            // failure returns the default.
            Color.parseColor("#${temiz.substring(7, 9)}${temiz.substring(1, 7)}")
        else Color.parseColor(temiz)
    } catch (e: Exception) { varsayilan }
}
