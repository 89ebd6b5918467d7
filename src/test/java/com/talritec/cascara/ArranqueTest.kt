/*
 * Robolectric tests of how the activity starts: the initial URL is loaded with all five JavaScript
 * bridges attached, the back button first goes back in the web, then keeps a busy recording alive,
 * and the bridges only answer pages of the app's own domain.
 */
package com.talritec.cascara

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test
    fun abreElInicioConTodosLosPuentes() {
        val web = Pagina().web
        assertEquals(BuildConfig.INICIO, shadowOf(web).lastLoadedUrl)
        // Each name must have an interface registered on the WebView.
        for (nombre in listOf("KreskoNativo", "KreskoDescargas", "KreskoHuella", "KreskoTacto", "KreskoVoz")) {
            assertNotNull(nombre, shadowOf(web).getJavascriptInterface(nombre))
        }
    }

    @Test
    fun atrasVuelveEnLaWebYConUnaGrabacionNoCierra() {
        val pagina = Pagina()
        val actividad = pagina.control.get()
        shadowOf(pagina.web).setCanGoBack(true)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(pagina.web).goBackInvocations)
        shadowOf(pagina.web).setCanGoBack(false)
        // While a recording holds the busy flag, back moves the task away instead of finishing.
        Grabacion.ocupada.set(true)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertFalse(actividad.isFinishing)
        // Once the flag is released, back finishes the activity.
        Grabacion.liberar()
        actividad.onBackPressedDispatcher.onBackPressed()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun losPuentesSoloSirvenALaCasa() {
        // Without the microphone feature, the micro ability would not be reported as available.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val pagina = Pagina()
        val nativo = pagina.puente<Puente>("KreskoNativo")
        val tacto = pagina.puente<PuenteTacto>("KreskoTacto")
        assertEquals("""{"micro":true,"apps":true,"burbuja":true}""", nativo.puede())
        assertEquals("si", tacto.puede())

        // Once a page from another domain starts, the bridges report nothing available and refuse
        // to start with "fuera".
        pagina.empezar("https://otra.example/")
        assertEquals("""{"micro":false,"apps":false,"burbuja":false}""", nativo.puede())
        assertEquals("fuera", tacto.puede())
        assertEquals("fuera", nativo.empezar("""{"fuente":"micro"}"""))
    }
}
