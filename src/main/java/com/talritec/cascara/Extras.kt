package com.talritec.cascara

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Lo que la actividad le pide a los extras de la cascara: montarse, seguir las paginas y las
 * peticiones de la WebView, saber si la app se ve y si hay una grabacion, y apagarse.
 */
interface Extras {
    fun alCrear()
    fun paginaEmpezo(url: String)
    fun interceptar(request: WebResourceRequest): WebResourceResponse?
    fun alVerse(aLaVista: Boolean)
    fun ocupado(): Boolean
    fun alDestruir()
}
