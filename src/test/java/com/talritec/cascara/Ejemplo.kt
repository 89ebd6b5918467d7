package com.talritec.cascara

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the app in its host, Robolectric, as Android would, and prints what the page
 * would see. Run it by name: `mvn -B test -Dtest=Ejemplo`.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {

    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = actividad.findViewById<WebView>(R.id.web)
        val url = shadowOf(web).lastLoadedUrl
        // The WebView's part: the page starts loading.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        val puente = shadowOf(web).getJavascriptInterface("KreskoNativo") as Puente
        println("URL cargada: $url")
        println("KreskoNativo.version(): ${puente.version()}")
        println("KreskoNativo.puede(): ${puente.puede()}")
        println("KreskoNativo.estado(): ${puente.estado()}")
    }
}
