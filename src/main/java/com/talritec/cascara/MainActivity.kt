package com.talritec.cascara

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * La pantalla: la WebView con la web de la app y todos los puentes conectados a ella.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var extras: Extras
    private lateinit var descargas: Descargas
    private lateinit var huella: PuenteHuella
    private lateinit var tacto: PuenteTacto
    private lateinit var voz: PuenteVoz

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true

        // ExtrasDelSabor registra sus lanzadores de resultados: tiene que nacer aqui.
        extras = ExtrasDelSabor(this, web)
        descargas = Descargas(this, web)
        huella = PuenteHuella(this, web)
        tacto = PuenteTacto(this, web)
        voz = PuenteVoz(this, web)
        extras.alCrear()
        descargas.conectar()
        huella.conectar()
        tacto.conectar()
        voz.conectar()

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                val u = url.orEmpty()
                extras.paginaEmpezo(u)
                huella.paginaEmpezo(u)
                tacto.paginaEmpezo(u)
                voz.paginaEmpezo(u)
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? = extras.interceptar(request)

            override fun onPageFinished(view: WebView, url: String?) = descargas.alTerminarPagina()
        }

        // Atras: la web vuelve si puede; si no, con una grabacion en marcha la app se va al
        // fondo en vez de cerrarse, para no cortarla.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    web.canGoBack() -> web.goBack()
                    extras.ocupado() -> moveTaskToBack(true)
                    else -> finish()
                }
            }
        })

        web.loadUrl(BuildConfig.INICIO)
    }

    override fun onResume() {
        super.onResume()
        extras.alVerse(true)
    }

    override fun onPause() {
        extras.alVerse(false)
        super.onPause()
    }

    override fun onDestroy() {
        extras.alDestruir()
        huella.alDestruir()
        voz.alDestruir()
        super.onDestroy()
    }
}
