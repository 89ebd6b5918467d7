/*
 * Checks how the published-version record is parsed and when update notices and checks are due. A
 * record is rejected unless several conditions hold. The app key must be present and the download
 * must be https on the expected host, under the android path, with no dot segments, ending in
 * .apk. The size must be positive and within PESO_MAXIMO, and the name a valid version. The
 * checksum is stored in lower case.
 */
package com.talritec.cascara.puro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {

    /**
     * 64 hex characters; the record sends them upper-cased.
     */
    private val sha = "ab".repeat(32)
    private val apk = "https://descargas.example/android/bretaro-155.apk"
    private fun ficha(url: String = apk, peso: Long = 1000, nombre: String = "0.14.0") =
        """{"bretaro":{"codigo":155,"nombre":"$nombre","url":"$url","sha256":"${sha.uppercase()}","peso":$peso}}"""

    @Test
    fun laFichaSeLeeYSeValida() {
        assertEquals(Publicada(155, "0.14.0", apk, sha, 1000), Version.leer(ficha(), "bretaro"))
        assertNull(Version.leer(ficha(), "floro"))
        assertNull(Version.leer("{roto", "bretaro"))
        for (url in listOf("https://otra.example/android/a.apk", "http://descargas.example/android/a.apk",
                "https://descargas.example/otra/a.apk", "https://descargas.example/android/../a.apk",
                "https://descargas.example/android/a.zip")) {
            assertNull(url, Version.leer(ficha(url = url), "bretaro"))
        }
        assertNull(Version.leer(ficha(peso = 0), "bretaro"))
        assertNull(Version.leer(ficha(peso = Version.PESO_MAXIMO + 1), "bretaro"))
        assertNull(Version.leer(ficha(nombre = ".1"), "bretaro"))
        assertTrue(Version.esFicha(ficha()))
        assertFalse(Version.esFicha("""{"otra":{}}"""))
    }

    @Test
    fun cuandoAvisarYCuandoMirar() {
        val p = Version.leer(ficha(), "bretaro")!!
        // A newer version exists only when the installed code is lower than the published one.
        assertTrue(Version.hayNueva(154, p))
        assertFalse(Version.hayNueva(155, p))
        assertFalse(Version.hayNueva(1, null))
        // With 155 and a last time of 1000, the notice stays silent until CALLA_MS has passed;
        // with 154, or a last time later than now, it notifies at once.
        assertFalse(Version.seAvisa(p, 155, 1000, 1000 + Version.CALLA_MS - 1))
        assertTrue(Version.seAvisa(p, 155, 1000, 1000 + Version.CALLA_MS))
        assertTrue(Version.seAvisa(p, 154, 1000, 1000))
        assertTrue(Version.seAvisa(p, 155, 2000, 1000))
        assertTrue(Version.tocaMirar(10, 0))
        assertFalse(Version.tocaMirar(5 + Version.CADA_MS - 1, 5))
        assertTrue(Version.tocaMirar(5 + Version.CADA_MS, 5))
        // A current time earlier than the last check counts as due.
        assertTrue(Version.tocaMirar(4, 5))
        assertEquals(25, Version.porciento(50, 200))
        // The percentage is capped at 100, and a zero total gives 0.
        assertEquals(100, Version.porciento(300, 200))
        assertEquals(0, Version.porciento(10, 0))
        // Bytes become lower-case hex, with the negative byte read as unsigned.
        assertEquals("0fff", Version.huella(byteArrayOf(0x0f, -1)))
    }
}
