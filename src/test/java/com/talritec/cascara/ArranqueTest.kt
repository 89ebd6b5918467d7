package com.talritec.cascara

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test
    fun abreElInicioConTodosLosPuentes() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = actividad.findViewById<WebView>(R.id.web)
        assertEquals(BuildConfig.INICIO, shadowOf(web).lastLoadedUrl)
        for (nombre in listOf("KreskoNativo", "KreskoDescargas", "KreskoHuella", "KreskoTacto", "KreskoVoz")) {
            assertNotNull(nombre, shadowOf(web).getJavascriptInterface(nombre))
        }
    }
}
