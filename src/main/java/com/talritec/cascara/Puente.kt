package com.talritec.cascara

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface

import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Mensajes
import com.talritec.cascara.puro.Pedido

import org.json.JSONObject

/**
 * El puente entre la web y la cascara: la unica forma de hablar entre la pagina y esto.
 *
 * El arranque de la grabacion no lo hace el puente: valida el pedido y se lo
 * entrega al dueño (ExtrasDelSabor), que lo sigue en el hilo principal.
 */
class Puente(
    private val contexto: Context,
    private val extras: ExtrasDelSabor,
) {
    companion object {
        const val VERSION = "1"
    }

    /**
     * Updated by paginaEmpezo on every page start. Every bridge method checks permitido against
     * it.
     */
    @Volatile var urlActual = ""

    fun permitido() =
        Direcciones.esDeDentro(urlActual) && Direcciones.host(urlActual) == BuildConfig.DOMINIO

    @JavascriptInterface
    fun version() = VERSION

    // Lo que el telefono permite: microfono, grabar las apps (API 29+) y si
    // no es un equipo de poca memoria. La web lo usa para no ofrecer botones
    // que van a fallar.
    @JavascriptInterface
    fun puede(): String {
        if (!permitido()) return Mensajes.puede(false, false, false)
        val pm = contexto.packageManager
        val mic = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        val apps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val am = contexto.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Low-RAM devices report false.
        val burbuja = !am.isLowRamDevice
        return Mensajes.puede(mic, apps, burbuja)
    }

    // Valida el pedido, toma el sello y se lo entrega al dueño, que pide los
    // permisos y arranca despues.
    @JavascriptInterface
    fun empezar(json: String?): String {
        if (!permitido()) return "fuera"
        // Unreadable JSON or a request rejected by Pedido.validar both answer "fuente".
        val p = leerPedido(json) ?: return "fuente"
        // Grabar las apps necesita Android 10 (API 29): se avisa en vez de
        // prometer lo que no se hace.
        if (p.conApps && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Grabacion.emitir(Mensajes.error("sin-apps",
                contexto.getString(R.string.error_sin_apps)))
            return "fuente"
        }
        // The seal is taken by CAS under candado. A second start while one is held answers
        // "ocupado".
        synchronized(Grabacion.candado) {
            if (!Grabacion.ocupada.compareAndSet(false, true)) return "ocupado"
        }
        // From here the seal belongs to extras, which releases it on any failure.
        extras.arrancar(p)
        return "ok"
    }

    private fun leerPedido(json: String?): Pedido? = try {
        // A null json becomes an empty string. JSONObject then throws, and the request is read as
        // null.
        val o = JSONObject(json ?: "")
        Pedido.validar(
            o.optString("fuente", ""),
            o.optBoolean("burbuja", false),
            o.optInt("trozoSeg", Pedido.TROZO_NORMAL),
        )
    } catch (_: Exception) { null }

    @JavascriptInterface
    fun pausar(): String {
        // It answers "ok" even when the page is not allowed or no service exists.
        if (permitido()) GrabadoraService.instancia?.pausar(Grabacion.MOTIVO_USUARIO)
        return "ok"
    }

    @JavascriptInterface
    fun seguir(): String {
        if (permitido()) GrabadoraService.instancia?.seguir(Grabacion.MOTIVO_USUARIO)
        return "ok"
    }

    // Parar vale tanto para una grabacion en marcha como para un arranque
    // que todavia esta pidiendo permisos.
    @JavascriptInterface
    fun parar(): String {
        if (!permitido()) return "ok"
        val serv = GrabadoraService.instancia
        if (serv != null && serv.enMarcha()) {
            serv.parar(Grabacion.MOTIVO_USUARIO)
        } else {
            // Sin servicio en marcha: se cancela el arranque.
            extras.cancelarArranque()
        }
        return "ok"
    }

    // La web ya se llevo el trozo n: se borra del almacen.
    @JavascriptInterface fun recibido(n: String?): String {
        if (!permitido()) return "fuera"
        // "3", "3.0" and "3.9" all become 3. A non-number is ignored silently.
        val num = n?.trim()?.toDoubleOrNull()?.toInt() ?: return "ok"
        if (num < 0) return "ok"
        try { Grabacion.almacen(contexto).borrar(num) } catch (_: Exception) {}
        return "ok"
    }

    // Con la grabacion parada se rescata antes el almacen; durante una
    // grabacion no se toca. El sello se mira bajo el candado.
    @JavascriptInterface fun pendientes(): String {
        if (!permitido()) return "[]"
        return try {
            val alm = Grabacion.almacen(contexto)
            synchronized(Grabacion.candado) {
                // Only with no seal taken, so files are never rescued in the middle of a
                // recording.
                if (!Grabacion.ocupada.get()) alm.rescatar()
            }
            Mensajes.pendientes(alm.pendientes())
        } catch (_: Exception) { "[]" }
    }

    // Fuera de la pagina permitida se responde siempre parado.
    @JavascriptInterface fun estado(): String {
        if (!permitido()) return Mensajes.estadoActual(Grabacion.PARADO, "micro", 0, 0)
        return Grabacion.estadoJson()
    }
}
