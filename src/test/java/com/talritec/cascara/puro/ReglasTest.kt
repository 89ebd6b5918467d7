/*
 * Unit-tests the plain helpers beneath the bridges. These are a countdown that runs only while
 * visible, 16-bit audio mixing and packing, recording chunk naming and storage, request and
 * message checks, and the parsers for fingerprint and speech requests. The checks pin edge values:
 * clamping, saturation, escaping and rejection of malformed JSON.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules under the bridges that the bridge tests do not reach. */
class ReglasTest {

    /**
     * A fresh directory for each test, used as the Almacen root.
     */
    @get:Rule val carpeta = TemporaryFolder()

    @Test
    fun esperaVisibleCuentaSoloMientrasSeVe() {
        // A 1000 ms window; restante stays null until empezar is called.
        val e = EsperaVisible(1000)
        assertNull(e.restante(0))
        e.empezar(100)
        // Started at 100, so by 700 it has used 600 ms and 400 remain.
        assertEquals(400L, e.restante(700))
        assertFalse(e.vencida(700))
        assertTrue(e.vencida(1200))
        // Paused at 1000 after 900 ms of use; the paused time does not count, so resuming at 5000
        // leaves 100.
        e.pausar(1000)
        assertFalse(e.vencida(5000))
        e.reanudar(5000)
        assertEquals(100L, e.restante(5000))
    }

    @Test
    fun audioMezclaSaturando() {
        val voz = shortArrayOf(30000, -30000, 5)
        // Sums clip to the 16-bit range and do not wrap: 30000 + 10000 becomes 32767, and the
        // third sample is left as it was.
        Audio.mezclar(voz, shortArrayOf(10000, -10000, 5), 3, 2)
        assertArrayEquals(shortArrayOf(32767, -32768, 5), voz)
        // The peak is scaled by the magnitude of Short.MIN_VALUE, so a full negative sample gives
        // 1.
        assertEquals(1f, Audio.pico(shortArrayOf(3, Short.MIN_VALUE), 2))
        val bytes = ByteArray(3)
        assertEquals(2, Audio.aBytes(shortArrayOf(0x1234, 0x5678), 2, bytes))
        // Samples are written little-endian, two bytes each, and the number of samples written is
        // returned; the spare third byte is untouched.
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0), bytes)
    }

    @Test
    fun trozosYAlmacen() {
        assertEquals("1:02:05", Trozos.reloj(3725))
        assertEquals("0:00", Trozos.reloj(-5))
        assertEquals(3, Trozos.deNombre("3.pcm.parte"))
        assertNull(Trozos.deNombre("3.final"))
        assertNull(Trozos.deRuta("/__nativo/trozo/1234567890"))
        // With 319000 of 320000 used, only 1000 fit although 4096 were asked for; when full,
        // nothing fits.
        assertEquals(1000, Trozos.cuantoCabe(319000, 320000, 4096))
        assertEquals(0, Trozos.cuantoCabe(320000, 320000, 4096))
        val alm = Almacen(carpeta.root)
        alm.abrir(4).close()
        // After chunk 4 has been opened, the next number is 5.
        assertEquals(5, alm.siguienteN())
        assertEquals(Trozo(7, 0, false), alm.cerrar(7, false))
        assertEquals(listOf(Trozo(7, 0, false)), alm.pendientes())
    }

    @Test
    fun pedidoYMensajes() {
        // Chunk length is clamped: a negative value falls back to 300, a small one rises to 5 and
        // a large one is capped at 3600.
        assertEquals(300, Pedido.trozoValido(-1))
        assertEquals(5, Pedido.trozoValido(3))
        assertEquals(3600, Pedido.trozoValido(4000))
        assertNull(Pedido.validar("Micro", false, 5))
        assertTrue(Pedido.validar(Pedido.AMBAS, false, 5)!!.let { it.conMicro && it.conApps })
        // Quotes, newlines, angle brackets and line separators are escaped so the string can sit
        // inside a script.
        assertEquals("\"a\\\"\\n\\u003c\\u2028\"", Mensajes.texto("a\"\n<\u2028"))
        // Non-finite peaks are written as 0 or 1 with three decimals.
        assertEquals("""{"tipo":"nivel","pico":0.000}""", Mensajes.nivel(Float.NaN))
        assertEquals("""{"tipo":"nivel","pico":1.000}""", Mensajes.nivel(Float.POSITIVE_INFINITY))
    }

    @Test
    fun huellaLeeElPedidoYSoloDiceCanceladaOError() {
        // Runs of whitespace in the reason collapse to single spaces and the ends are trimmed.
        assertEquals(PedidoHuella("a", "hola mundo"), Huella.leer("""{"id":"a","motivo":"  hola\n\t mundo "}"""))
        assertNull(Huella.leer("""{"id":7}"""))
        // An id holding a lone surrogate is rejected.
        assertNull(Huella.leer("""{"id":"\ud83d"}"""))
        assertNull(Huella.leer("""{"id":"a","motivo":3}"""))
        // A surrogate pair that would straddle the limit is dropped whole, leaving MAX_MOTIVO
        // minus one characters.
        assertEquals(Huella.MAX_MOTIVO - 1, Huella.limpiarMotivo("x".repeat(79) + "\ud83d\ude00").length)
        // Any failure reason other than cancelada is reported as error.
        assertEquals("""{"id":"a","ok":false,"motivo":"error"}""", Huella.resultado("a", false, "otra"))
        assertEquals("""{"id":"a","ok":false,"motivo":"cancelada"}""", Huella.resultado("a", false, "cancelada"))
    }

    @Test
    fun vozLeeElPedidoConSusTopes() {
        // A whole-number float id is accepted, the lang keeps only its valid characters, a rate
        // above the top caps at VEL_MAX, and a low pitch rises to 0.5.
        val p = Voz.leer("""{"id":7.0,"texto":"hola","lang":"es_AR!","rate":9,"pitch":0.1}""")!!
        assertEquals(PedidoVoz(7, "hola", "es_AR", "", Voz.VEL_MAX, 0.5f), p)
        assertNull(Voz.leer("""{"id":7.5,"texto":"hola"}"""))
        assertNull(Voz.leer("""{"id":"7","texto":"hola"}"""))
        assertNull(Voz.leer("""{"id":7,"texto":"  "}"""))
        // Text is cut to MAX_TEXTO characters.
        assertEquals(Voz.MAX_TEXTO, Voz.leer("""{"id":1,"texto":"${"a".repeat(5000)}"}""")!!.texto.length)
        // A repeated voice name keeps its first entry, and blank names are dropped.
        assertEquals("""[{"name":"a","lang":"es","local":true}]""",
            Voz.voces(listOf(Triple("a", "es", true), Triple("a", "en", false), Triple(" ", "fr", true))))
    }
}
