/*
 * Pins the pure URL rules in Direcciones with checks against a home host and an account origin.
 * The tests cover how any link is sorted into a Destino, and how package names are taken from
 * store links or derived from sibling hosts. They also cover how the account flow stays in the app
 * and returns home with a pass in the fragment, how the share address is built and cut to
 * MAX_DIRECCION, and how file names are cleaned.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DireccionesTest {

    /**
     * Home host passed to every routing call.
     */
    private val casa = "bretaro.empresa.example"
    private val cuenta = "https://cuenta.empresa.example"

    @Test
    fun cadaDireccionVaASuDestino() {
        // Each entry maps an input link to the destination expected for that home host.
        val d = mapOf(
            "https://floro.empresa.example/x" to Destino.HERMANA,
            "$cuenta/conectar" to Destino.CUENTA,
            "$cuenta/android" to Destino.DENTRO,
            "https://$casa/notas" to Destino.DENTRO,
            "https://play.google.com/store/apps/details?id=com.empresa.floro" to Destino.PLAY,
            "market://details?id=com.empresa.floro" to Destino.PLAY,
            "market://details?id=floro" to Destino.FUERA,
            "https://otra.example/" to Destino.FUERA,
            "mailto:a@b.example" to Destino.FUERA,
            "https:///sin-host" to Destino.NADA,
            "https://$casa/a b" to Destino.NADA,
            "javascript:alert(1)" to Destino.NADA,
            "blob:https://$casa/1" to Destino.DENTRO,
        )
        for ((url, destino) in d) assertEquals(url, destino, Direcciones.destino(url, casa))
    }

    @Test
    fun losEnlacesDePlayDanElPaqueteYLasCasasSuApp() {
        assertEquals("com.empresa.floro", Direcciones.paqueteDePlay(
            "https://play.google.com/store/apps/details?hl=es&id=com.empresa.floro#r"))
        assertEquals("com.em_1.f", Direcciones.paqueteDePlay("market://details?id=com.em_1.f"))
        // Each id breaks one package-name rule: a single segment, a segment starting with a digit,
        // a hyphen, an empty segment, or nothing at all.
        for (id in listOf("com", "1com.a", "com.1a", "com.a-b", "com..a", "")) {
            assertNull(id, Direcciones.paqueteDePlay("market://details?id=$id"))
        }
        // The id parameter counts only on the details path.
        assertNull(Direcciones.paqueteDePlay("https://play.google.com/store/search?id=com.a.b"))
        assertEquals("com.empresa.floro", Direcciones.paqueteDeLaCasa("https://floro.empresa.example/"))
        // Only https sibling hosts yield a package name.
        assertNull(Direcciones.paqueteDeLaCasa("http://floro.empresa.example/"))
        assertEquals("$cuenta/android#floro", Direcciones.paginaParaBajar("com.empresa.floro"))
    }

    @Test
    fun laCuentaSeQuedaDentroYVuelveAMiCasaConElPase() {
        assertTrue(Direcciones.seQuedaDentro("$cuenta/conectar?x=1&reentrar=1"))
        // The flag must be exactly 1, and the path matches whole segments, so androide is not
        // android.
        assertFalse(Direcciones.seQuedaDentro("$cuenta/conectar?reentrar=10"))
        assertTrue(Direcciones.seQuedaDentro("$cuenta/android/ayuda"))
        assertFalse(Direcciones.seQuedaDentro("$cuenta/androide"))
        // The pass parameter leaves the query and moves, decoded, into the fragment, while the
        // custom scheme becomes https.
        assertEquals("https://$casa/ok?a=1#ab c",
            Direcciones.vueltaDeLaCuenta("kreskoapp://$casa/ok?a=1&pase=ab%20c", casa))
        assertEquals("https://$casa/ok", Direcciones.vueltaDeLaCuenta("https://$casa/ok", casa))
        // A return address on a host other than home gives null.
        assertNull(Direcciones.vueltaDeLaCuenta("https://floro.empresa.example/?pase=x", casa))
        assertEquals("$cuenta/conectar?x=1&android=bretaro#f",
            Direcciones.paraLaPestana("$cuenta/conectar?x=1#f", "bretaro"))
        // An android parameter that is already present is left as it is.
        assertEquals("$cuenta/conectar?android=floro",
            Direcciones.paraLaPestana("$cuenta/conectar?android=floro", "bretaro"))
    }

    @Test
    fun conectarYEntrar() {
        assertEquals("$cuenta/conectar?a=1&entrar=1#f", Direcciones.conEntrar("$cuenta/conectar?a=1#f"))
        // The parameter is already present, so the address comes back unchanged.
        assertEquals("$cuenta/conectar?entrar=1", Direcciones.conEntrar("$cuenta/conectar?entrar=1"))
        assertTrue(Direcciones.esEntrar("$cuenta/conectar?a=1"))
        assertFalse(Direcciones.esEntrar("$cuenta/conectar?a=1&con=correo"))
        assertFalse(Direcciones.esEntrar("$cuenta/conectar?a=1&reentrar=1"))
        assertEquals("https://$casa/notas#a%20b", Direcciones.destinoConPase(
            "$cuenta/conectar?x=1&volver=https%3A%2F%2F$casa%2Fnotas%23v", casa, "https://$casa/", "a b"))
        // A return address on another host falls back to the home start, still carrying the pass
        // as fragment.
        assertEquals("https://$casa/#p", Direcciones.destinoConPase(
            "$cuenta/conectar?volver=https%3A%2F%2Fotra.example%2F", casa, "https://$casa/", "p"))
    }

    @Test
    fun compartirArmaLaDireccionYCortaElTexto() {
        val inicio = "https://$casa/"
        assertEquals("$inicio?compartir=1&titulo=Hola&enlace=https%3A%2F%2Fx.example%2Fa",
            Direcciones.compartir(inicio, "Hola", "https://x.example/a"))
        assertEquals("$inicio?compartir=1&texto=dos%20palabras", Direcciones.compartir(inicio, null, "dos palabras"))
        // A blank title and a text of control characters alone give no address.
        assertNull(Direcciones.compartir(inicio, " ", "\u0001"))
        val larga = Direcciones.compartir(inicio, "t", "ñ".repeat(4000))!!
        // Each ñ encodes to six characters, so 4000 of them overflow the limit and the text is
        // cut.
        assertTrue(larga.startsWith("$inicio?compartir=1&titulo=t&texto=%C3%B1"))
        assertTrue(larga.length in 5000..Direcciones.MAX_DIRECCION)
    }

    @Test
    fun nombreSeguroQuitaLoExcluidoYNuncaQuedaVacio() {
        // Path separators, reserved characters and leading or trailing dots are removed.
        assertEquals("abcd.txt", Direcciones.nombreSeguro("..a/b\\c:*?\"<>|d.txt.."))
        assertEquals("descarga", Direcciones.nombreSeguro(" \u0001 . "))
        assertEquals("descarga", Direcciones.nombreSeguro(null))
        // Long names are cut to 120 characters.
        assertEquals(120, Direcciones.nombreSeguro("x".repeat(200)).length)
    }
}
