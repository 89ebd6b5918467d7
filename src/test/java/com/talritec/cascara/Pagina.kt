package com.talritec.cascara

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The page's part in the tests: MainActivity started as Android starts it, the page start played
 * as the WebView plays it, the bridges the activity attached, and the scripts that reach the page.
 */
class Pagina(url: String = BuildConfig.INICIO) {
    val control = Robolectric.buildActivity(MainActivity::class.java).setup()
    val web: WebView = control.get().findViewById(R.id.web)

    init { empezar(url) }

    fun empezar(url: String) = shadowOf(web).webViewClient.onPageStarted(web, url, null)

    @Suppress("UNCHECKED_CAST")
    fun <T> puente(nombre: String): T = shadowOf(web).getJavascriptInterface(nombre) as T

    /** Runs what is due on the main thread; returns the scripts that reached the page meanwhile. */
    fun recibe(): List<String> {
        val principal = shadowOf(Looper.getMainLooper())
        val llegan = mutableListOf<String>()
        var antes = shadowOf(web).lastEvaluatedJavascript
        while (!principal.isIdle) {
            principal.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js !== antes) { llegan += js; antes = js }
        }
        return llegan
    }
}
