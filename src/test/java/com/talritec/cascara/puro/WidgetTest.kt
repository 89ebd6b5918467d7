/*
 * Tests the home-screen widget's pure logic. It covers reading the app's JSON snapshot for a given
 * app key, and marking an item done, which returns the rewritten JSON with a record of the mark.
 * It also covers choosing a message by hour and picking the look, background, sky blends, flame
 * colour and the llama and kreski frame names. Out-of-range values are clamped, and unknown ones
 * are replaced by defaults.
 */
package com.talritec.cascara.puro

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetTest {

    /**
     * Several values are out of range or unknown on purpose, so the reader's clamping shows: the
     * minute, the week entries, lenos and the sun times.
     */
    private val json = """{"app":"bretaro","plan":"pro","tema":"noir","racha":8,"nombre":"Ana",
        "suma":[{"t":"Leer","h":true},{"t":"Correr","h":false}],"ahora":{"t":"Meditar","min":9999},
        "dia":"2026-12-16","sol":{"sale":10,"pone":15},"r":{"etapa":"roja","semana":["completo","raro"],"lenos":9}}"""

    @Test
    fun leerYMarcar() {
        val d = Widget.leer(json, "bretaro")!!
        assertEquals("noir", d.tema)
        assertEquals("noir", d.aspecto)
        // 9999 is clamped to 1440, the minutes in a day.
        assertEquals(1440, d.ahoraMin)
        assertNull(d.sale)
        // Unknown week entries become vacio, and the week is padded to seven days.
        assertEquals(listOf("completo") + List(6) { "vacio" }, d.r!!.semana)
        assertEquals(5, d.r!!.lenos)
        assertTrue(d.faltaUno)
        // A plan other than pro gives the vivo theme instead of the chosen one.
        assertEquals("vivo", Widget.leer(json.replace("\"pro\"", "\"socio\""), "bretaro")!!.tema)
        assertNull(Widget.leer(json, "floro"))
        // A snapshot marked vacio reads as null.
        assertNull(Widget.leer("""{"app":"bretaro","vacio":true}""", "bretaro"))
        assertTrue(Widget.apagada(d))
        assertEquals("llamaf_roja_apagada", Widget.cuadrosLlama(d, "vivo", null))

        val (nuevo, marca) = Widget.marcar(json, "bretaro", "suma", 1)!!
        assertEquals(Widget.Marca("suma", 1, "Correr", true, "2026-12-16"), marca)
        val hecho = Widget.leer(nuevo, "bretaro")!!
        assertEquals(true, hecho.hoy)
        assertFalse(Widget.apagada(hecho))
        assertEquals("llamaf_roja_marcar", Widget.cuadrosLlama(hecho, "vivo", "marcar"))
        // An index past the list, or another app key, gives null.
        assertNull(Widget.marcar(json, "bretaro", "suma", 2))
        assertNull(Widget.marcar(json, "floro", "ahora", 0))
        assertEquals("Meditar", Widget.marcar(json, "bretaro", "ahora", 0)!!.second.texto)
    }

    @Test
    fun mensajeSegunElDiaYLaHora() {
        val d = Widget.leer(json, "bretaro")!!
        // The same snapshot gives different messages at 20 h and at 10 h; with no items and no
        // name, the text depends on the hour and on whether racha is zero.
        assertEquals("Te falta 1 para cerrar el día", Widget.mensaje(d, 20.0))
        assertEquals("¡Racha a salvo, Ana!", Widget.mensaje(d, 10.0))
        val nada = d.copy(suma = emptyList(), nombre = null)
        assertEquals("¡Buen día! Te espera tu racha", Widget.mensaje(nada, 9.0))
        assertEquals("¡Aún estás a tiempo!", Widget.mensaje(nada, 19.0))
        assertEquals("¡Empieza hoy!", Widget.mensaje(nada.copy(racha = 0), 19.0))
        assertEquals("Toca para entrar", Widget.mensaje(null, 10.0))
    }

    @Test
    fun fondoYCielo() {
        // The chosen look applies only on pro; on normal it falls back to claro, and an unknown
        // look falls back to auto.
        assertEquals("claro", Widget.aspecto("marfil", "normal"))
        assertEquals("marfil", Widget.aspecto("marfil", "pro"))
        assertEquals("auto", Widget.aspecto("raro", "pro"))
        assertEquals("petroleo", Widget.fondo("oscuro", false, 12.0, false).liso)
        assertEquals("petroleo", Widget.fondo("auto", false, 20.0, false).liso)
        assertEquals("claro", Widget.fondo("sistema", true, 2.0, false, preferencia = "liso").liso)
        // With sunrise at 6.5, auto_pro is still dark at 6 h, so the plain background is noir.
        assertEquals("noir", Widget.fondo("auto_pro", false, 6.0, false, sale = 6.5, pone = 20.0).liso)
        assertTrue(Widget.fondo("marfil", true, 23.0, false).claro)
        // At 7.75 h the vivo sky is split evenly between morning and midday.
        assertEquals(mapOf(Widget.Cielo.AM to 0.5, Widget.Cielo.MD to 0.5), Widget.cielos("vivo", 7.75))
        assertEquals(mapOf(Widget.Cielo.NO to 1.0), Widget.cielos("vivo", -1.0))
        // At 8 h, with sunrise at 7 and sunset at 20, morning weighs 0.8 and midday 0.2; the map
        // holds every sky but two.
        val app = Widget.cieloDeLaApp(8.0, 7.0, 20.0)
        assertEquals(0.8, app[Widget.Cielo.AM]!!, 1e-9)
        assertEquals(0.2, app[Widget.Cielo.MD]!!, 1e-9)
        assertEquals(Widget.Cielo.values().size - 2, app.size)
        // At 18.3 h the sky is all afternoon, which auto splits half and half.
        val auto = Widget.cielos("auto", 18.3)
        assertEquals(0.5, auto[Widget.Cielo.MARFIL]!!, 1e-9)
        assertEquals(0.5, auto[Widget.Cielo.NOIR]!!, 1e-9)
        assertEquals(Pair(6.5, 20.0), Widget.solValido(JSONObject("""{"sale":6.5,"pone":20}""")))
        assertEquals(0.86f, Widget.escala(7), 1e-6f)
        assertEquals(1.18f, Widget.escala(500), 1e-6f)
        assertEquals("violeta", Widget.llama(30))
        assertEquals("kreski_rosa_celebra", Widget.kreski(null, "socio", "celebra"))
        assertEquals("kreski_marfil", Widget.kreski("marfil", "pro", "celebra"))
        // At midday there is no moon, and at 12.5 h the sun sits at x 0.55.
        assertNull(Widget.luna(12.0))
        assertEquals(0.55, Widget.sol(12.5)!!.x, 1e-9)
        assertEquals("02:05", Widget.duracion(125))
    }
}
