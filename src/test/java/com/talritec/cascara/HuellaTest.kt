/*
 * Drives the fingerprint bridge through a Robolectric-run MainActivity. It checks the strings the
 * bridge returns to the page and the script it evaluates back into the WebView. Setup marks the
 * shadowed biometric manager as able to authenticate before Pagina starts the activity, then
 * fetches the bridge registered under its script name. Each test advances the main looper by hand,
 * because the prompt and the reply are posted there and are not run inside the bridge call.
 */
package com.talritec.cascara

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HuellaTest {

    private lateinit var pagina: Pagina
    private lateinit var huella: PuenteHuella

    @Before
    fun antes() {
        val app = RuntimeEnvironment.getApplication()
        // Must happen before Pagina builds the activity, so that puede reports the sensor as
        // available.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        pagina = Pagina()
        huella = pagina.puente("KreskoHuella")
    }

    /**
     * Only the last evaluated script is kept, so each assertion sees the most recent reply to the
     * page.
     */
    private fun respuesta() = shadowOf(pagina.web).lastEvaluatedJavascript

    @Test
    fun pedirMuestraElCartelYLaRespuestaLlegaALaPagina() {
        assertEquals("si", huella.puede())
        assertEquals("ok", huella.pedir("""{"id":"a1","motivo":"Entrar"}"""))
        // A second request while the first is still pending is refused and does not replace the
        // first.
        assertEquals("ocupado", huella.pedir("""{"id":"a2"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Entrar", ShadowBiometricPrompt.getCurrentPrompt()?.description?.toString())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""window.__kreskoHuella && window.__kreskoHuella({"id":"a1","ok":true,"motivo":""})""", respuesta())
        // Once the first request has been answered, a new one is accepted but rejected for lacking
        // an id.
        assertEquals("no", huella.pedir("""{"motivo":"sin id"}"""))

        // Simulating the start of a page on a foreign origin turns the bridge off: puede answers
        // no and requests answer fuera.
        pagina.empezar("https://otra.example/")
        assertEquals("no", huella.puede())
        assertEquals("fuera", huella.pedir("""{"id":"a3"}"""))
    }

    @Test
    fun unPedidoSinRespuestaSeCierraConErrorAlTopeYAlDestruir() {
        val error = """window.__kreskoHuella && window.__kreskoHuella({"id":"%s","ok":false,"motivo":"error"})"""
        huella.pedir("""{"id":"t"}""")
        // At 149 s the first request is still open and blocks others; the next second reaches the
        // limit and closes it with an error reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(149))
        assertEquals("ocupado", huella.pedir("""{"id":"u"}"""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(error.format("t"), respuesta())

        assertEquals("ok", huella.pedir("""{"id":"d"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // Destroying the activity closes the open request with an error reply and removes the
        // prompt.
        pagina.control.pause().stop().destroy()
        assertEquals(error.format("d"), respuesta())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
