package com.talritec.cascara

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.talritec.cascara.puro.Mensajes
import com.talritec.cascara.puro.Pedido
import com.talritec.cascara.puro.Trozos

import java.io.ByteArrayInputStream

/**
 * Los extras de la cascara.
 *
 * Un puente ([Puente], objeto JavaScript "KreskoNativo"); los permisos de
 * microfono y de captura para arrancar la grabacion; la burbuja.
 *
 * El puente se invoca desde un hilo de WebView: todo lo que crea o mueve la
 * grabacion se sube al hilo principal.
 */
class ExtrasDelSabor(
    private val actividad: AppCompatActivity,
    private val web: WebView,
) : Extras {

    /**
     * Because the flag lives in the companion object, a recreated activity does not open the
     * settings screen again, but the error is still emitted each time.
     */
    companion object {
        // La pantalla de ajustes de la burbuja se abre una sola vez por proceso.
        private var burbujaPedida = false
    }

    private val principal = Handler(Looper.getMainLooper())
    private val puente = Puente(actividad.applicationContext, this)

    // Lo que emite la grabacion puede llegar desde otro hilo: se sube al
    // principal antes de tocar la WebView.
    private val entregador: (String) -> Unit = { json -> principal.post { entregar(json) } }

    /**
     * Set in alDestruir. Work posted to the main thread checks it, so nothing reaches a destroyed
     * WebView or starts a recording afterwards.
     */
    private var destruido = false

    /**
     * Non-null from the moment the seal is taken until the service is launched or the start fails.
     * While it is set, this instance must release the seal. The result callbacks do nothing once
     * it is cleared.
     */
    private var pedidoEnCurso: Pedido? = null

    /**
     * Result launchers must be registered while the activity is being created, so this object has
     * to be built before the activity starts. The permission result itself is ignored because
     * trasPermisos checks the microphone again.
     */
    private val pedirPermisos = actividad.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { trasPermisos() }

    private val pedirCaptura = actividad.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { trasCaptura(it.resultCode, it.data) }

    override fun alCrear() {
        // The same name is removed in alDestruir.
        web.addJavascriptInterface(puente, "KreskoNativo")
        // The newest instance takes over the receiver. alDestruir clears it only if it is still
        // this instance's.
        Grabacion.receptor = entregador

        // Si el sello quedo tomado sin lanzamiento en curso ni servicio en
        // marcha, no queda nadie que lo suelte: se libera aqui.
        val serv = GrabadoraService.instancia
        // While lanzando is set the seal is held on purpose even though no service is running yet.
        if (Grabacion.ocupada.get() && !Grabacion.lanzando && (serv == null || !serv.enMarcha())) {
            Grabacion.liberar()
        }
    }

    override fun paginaEmpezo(url: String) {
        puente.urlActual = url
    }

    // Solo se entrega a la pagina si la actividad sigue viva y la pagina
    // actual es la permitida.
    private fun entregar(json: String) {
        if (destruido || !puente.permitido()) return
        // The guard keeps a page without the handler from throwing. json is spliced in as a
        // JavaScript expression, so it must be valid JSON.
        web.evaluateJavascript("window.__kreskoNativo && window.__kreskoNativo($json)", null)
    }

    // Las peticiones GET de trozos al host de la web se sirven desde el
    // almacen local; si el trozo no esta, se responde 404.
    override fun interceptar(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url ?: return null
        // Returning null lets the WebView load the request normally. Only chunk paths on this
        // exact https host are served locally.
        if (url.scheme != "https" || url.host != BuildConfig.DOMINIO) return null

        val n = Trozos.deRuta(url.path.orEmpty()) ?: return null
        // Non-GET chunk requests also go to the network.
        if (!"GET".equals(request.method, ignoreCase = true)) return null

        val cabezas = HashMap<String, String>()
        // Que el navegador no se quede con una copia del trozo.
        cabezas["Cache-Control"] = "no-store"

        return try {
            val archivo = Grabacion.almacen(actividad).archivo(n)
            if (archivo != null) {
                cabezas["Content-Length"] = archivo.length().toString()
                WebResourceResponse("application/octet-stream", null, 200, "OK",
                    cabezas, archivo.inputStream())
            } else {
                WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    cabezas, ByteArrayInputStream(ByteArray(0)))
            }
        } catch (_: Exception) {
            // Any failure still answers 404 instead of null, so a chunk path never falls through
            // to the server.
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                cabezas, ByteArrayInputStream(ByteArray(0)))
        }
    }

    override fun alVerse(aLaVista: Boolean) {
        Grabacion.appALaVista = aLaVista
        GrabadoraService.instancia?.revisarBurbuja()
    }

    override fun ocupado() = Grabacion.ocupada.get()

    override fun alDestruir() {
        destruido = true
        // Another instance may already have installed its own receiver, and that one must not be
        // cleared.
        if (Grabacion.receptor === entregador) Grabacion.receptor = null
        web.removeJavascriptInterface("KreskoNativo")
        // A start that was waiting on permissions held the seal. Without this the seal would stay
        // taken with no owner.
        if (pedidoEnCurso != null) { pedidoEnCurso = null; Grabacion.liberar() }
    }

    private fun tiene(perm: String) =
        ContextCompat.checkSelfPermission(actividad, perm) == PackageManager.PERMISSION_GRANTED

    // ----- arranque de la grabacion ----------------------------------------

    // Se llama desde el hilo del puente, con el sello ya tomado; el arranque
    // sigue en el hilo principal.
    fun arrancar(pedido: Pedido) {
        principal.post { empezarEnPantalla(pedido) }
    }

    private fun empezarEnPantalla(pedido: Pedido) {
        // The page took the seal before this post ran. If the activity is gone it must be released
        // here.
        if (destruido) { Grabacion.liberar(); return }
        pedidoEnCurso = pedido

        // Se piden juntos el microfono y, desde Android 13, las notificaciones.
        val pedir = mutableListOf<String>()
        if (!tiene(Manifest.permission.RECORD_AUDIO)) {
            pedir += Manifest.permission.RECORD_AUDIO
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !tiene(Manifest.permission.POST_NOTIFICATIONS)) {
            pedir += Manifest.permission.POST_NOTIFICATIONS
        }
        // With nothing to ask, no result callback will come, so the flow continues directly.
        if (pedir.isEmpty()) { trasPermisos(); return }

        try {
            pedirPermisos.launch(pedir.toTypedArray())
        } catch (_: Exception) {
            fallar("otro", R.string.error_no_arranco, Grabacion.MOTIVO_ERROR)
        }
    }

    private fun trasPermisos() {
        val pedido = pedidoEnCurso ?: return
        // Only the microphone is required. A denied notification permission does not stop the
        // recording.
        if (!tiene(Manifest.permission.RECORD_AUDIO)) {
            fallar("permiso-micro", R.string.error_permiso_micro, Grabacion.MOTIVO_PERMISO)
            return
        }
        // Microphone only: the service receives code 0 and no capture data.
        if (!pedido.conApps) { lanzar(pedido, 0, null); return }

        // Grabar las apps necesita Android 10 (API 29): antes se avisa en vez
        // de pedir la captura del sistema.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            fallar("sin-apps", R.string.error_sin_apps, Grabacion.MOTIVO_ERROR)
            return
        }
        try {
            val gestor = actividad.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as MediaProjectionManager
            pedirCaptura.launch(gestor.createScreenCaptureIntent())
        } catch (_: Exception) {
            fallar("permiso-captura", R.string.error_permiso_captura, Grabacion.MOTIVO_PERMISO)
        }
    }

    private fun trasCaptura(codigo: Int, datos: Intent?) {
        val pedido = pedidoEnCurso ?: return
        // Cancelling the system capture dialog gives a result other than RESULT_OK or no data.
        if (codigo != Activity.RESULT_OK || datos == null) {
            fallar("permiso-captura", R.string.error_permiso_captura, Grabacion.MOTIVO_PERMISO)
            return
        }
        lanzar(pedido, codigo, datos)
    }

    private fun lanzar(pedido: Pedido, codigo: Int, datos: Intent?) {
        // From here the launch owns the seal, so alDestruir must no longer release it.
        pedidoEnCurso = null
        try {
            // Hace falta sitio para el primer trozo mas un margen de 20 MB.
            val libre = Grabacion.almacen(actividad).espacioLibre()
            // The margin is 20 × 1024 × 1024 = 20,971,520 bytes, added to the size of one chunk of
            // pedido.trozoSeg seconds.
            val minimo = Trozos.bytesPorTrozo(pedido.trozoSeg) + 20_971_520L
            if (libre < minimo) {
                fallar("disco", R.string.error_disco_antes, Grabacion.MOTIVO_ERROR)
                return
            }
            // Desde aqui hasta que el servicio este en marcha, cancelar solo
            // deja marcado "parar al arrancar".
            Grabacion.lanzando = true
            ContextCompat.startForegroundService(
                actividad,
                GrabadoraService.ordenEmpezar(actividad, pedido, codigo, datos),
            )
        } catch (_: Exception) {
            // fallar releases the seal, which also clears lanzando if it was already set.
            fallar("otro", R.string.error_no_arranco, Grabacion.MOTIVO_ERROR)
            return
        }
        // La burbuja se pide ahora que ya se lanzo la grabacion, y solo si
        // falta el permiso.
        if (pedido.burbuja && !Settings.canDrawOverlays(actividad)) pedirBurbuja()
    }

    private fun pedirBurbuja() {
        // The page is told every time. The settings screen opens at most once per process.
        Grabacion.emitir(Mensajes.error("permiso-burbuja",
            actividad.getString(R.string.error_permiso_burbuja)))
        if (burbujaPedida) return
        burbujaPedida = true
        try {
            actividad.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${actividad.packageName}")))
        } catch (_: Exception) { /* el error ya se emitio arriba */ }
    }

    private fun fallar(codigo: String, mensaje: Int, motivo: String) {
        pedidoEnCurso = null
        // The seal is released before the stopped state is emitted, so the page can start again as
        // soon as it sees it.
        Grabacion.liberar()
        Grabacion.emitir(Mensajes.error(codigo, actividad.getString(mensaje)))
        Grabacion.emitir(Mensajes.estado(Grabacion.PARADO, motivo))
    }

    // Cancelar el ARRANQUE (el permiso colgado) llega desde el hilo del puente
    // y toca la grabacion: se sube al principal, misma regla que todo lo demas.
    fun cancelarArranque() {
        // Each branch matches one stage: a running service stops, a launched service is marked to
        // stop, and a start still asking for permissions is dropped. With no seal taken nothing
        // happens.
        principal.post {
            val serv = GrabadoraService.instancia
            when {
                serv != null && serv.enMarcha() -> serv.parar(Grabacion.MOTIVO_USUARIO)
                // El servicio ya se lanzo: que pare en cuanto arranque.
                Grabacion.lanzando -> Grabacion.pararAlArrancar = true
                Grabacion.ocupada.get() -> {
                    // Permission results that arrive later then find no request and do nothing.
                    pedidoEnCurso = null
                    Grabacion.liberar()
                    Grabacion.emitir(Mensajes.estado(Grabacion.PARADO, Grabacion.MOTIVO_USUARIO))
                }
            }
        }
    }
}
