package net.dortenia.fmekran

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnbellekVeSaglayiciTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun medya(id: String, boyut: Long, tur: String = "image", kapak: String = "") =
        Api.Medya(id, tur, "$id.jpg", "https://portal.player.example/$id.jpg", boyut, 10, 0.0, "", kapak)

    @Test
    fun hazirlikBoyutaVeTureGore() {
        val o = MedyaOnbellek(ctx)
        val tam = medya("tam", 4)
        val yarim = medya("yarim", 10)
        val boyutsuz = medya("boyutsuz", 0)
        o.dosya(tam).writeText("1234")
        o.dosya(yarim).writeText("12345")
        o.dosya(boyutsuz).writeText("x")
        assertTrue(o.hazirMi(tam))
        assertFalse(o.hazirMi(yarim))
        assertTrue(o.hazirMi(boyutsuz))
        assertFalse(o.hazirMi(medya("yok", 0)))
        assertTrue(o.hazirMi(medya("web", 0, "web")))
    }

    @Test
    fun temizlikListedekiDosyaParcaVeKapagiTutar() {
        val o = MedyaOnbellek(ctx)
        val kalan = medya("kalan", 10, kapak = "https://portal.player.example/k.jpg")
        val f = o.dosya(kalan).apply { writeText("a") }
        val parca = File(f.parentFile, f.name + ".indiriliyor").apply { writeText("b") }
        val kapak = o.kapakDosyasi(kalan).apply { writeText("c") }
        val giden = o.dosya(medya("giden", 1)).apply { writeText("d") }
        o.temizle(listOf(kalan))
        assertTrue(f.exists() && parca.exists() && kapak.exists())
        assertFalse(giden.exists())
    }

    @Test
    fun saglayiciYalnizGuncellemeKlasorunuAcar() {
        File(ctx.filesDir, "guncelleme").mkdirs()
        File(ctx.filesDir, "guncelleme/noda-2.apk").writeText("apk")
        File(ctx.filesDir, "gizli.txt").writeText("gizli")
        val kok = "content://net.dortenia.fmekran.dosyalar/"
        ctx.contentResolver.openInputStream(Uri.parse(kok + "noda-2.apk"))!!.use { assertEquals("apk", it.reader().readText()) }
        for (ad in listOf("..%2Fgizli.txt", "gizli.txt", "yok.apk")) {
            assertNull(ad, try { ctx.contentResolver.openInputStream(Uri.parse(kok + ad)) } catch (_: FileNotFoundException) { null })
        }
        assertNull(ctx.contentResolver.query(Uri.parse(kok + "..%2Fgizli.txt"), null, null, null, null))
    }

    @Test
    fun acilisAlicisiOynaticiyiHemenVeSonraBaslatir() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val uyg = shadowOf(ctx)
        assertEquals(MainActivity::class.java.name, uyg.nextStartedActivity?.component?.className)
        assertNull(uyg.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(MainActivity::class.java.name, uyg.nextStartedActivity?.component?.className)
        ctx.sendBroadcast(Intent("android.intent.action.SCREEN_ON").setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertNull(uyg.nextStartedActivity)
    }
}
