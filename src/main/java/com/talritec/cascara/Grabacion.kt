package com.talritec.cascara

import android.content.Context

import com.talritec.cascara.puro.Almacen
import com.talritec.cascara.puro.Mensajes
import com.talritec.cascara.puro.Trozos

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * El estado de la grabacion en este proceso.
 *
 * Lo comparten el servicio, los extras y el puente, para que ninguno tenga
 * que adivinarlo.
 */
object Grabacion {

    const val PARADO = "parado"
    const val GRABANDO = "grabando"
    const val PAUSADO = "pausado"

    const val MOTIVO_USUARIO = "usuario"
    const val MOTIVO_NOTIFICACION = "notificacion"
    const val MOTIVO_BURBUJA = "burbuja"
    const val MOTIVO_ERROR = "error"
    const val MOTIVO_SISTEMA = "sistema"
    const val MOTIVO_PERMISO = "permiso"

    // El sello de la grabacion: se toma con CAS desde hilos distintos.
    val ocupada = AtomicBoolean(false)
    /**
     * Taking the seal and the rescue in pendientes both run under this lock, so neither can
     * interleave with the other.
     */
    val candado = Any()

    // El servicio se esta lanzando pero todavia no esta en marcha.
    @Volatile var lanzando = false
    // Parar en cuanto el servicio arranque: es una marca y no una llamada a
    // parar() porque el servicio todavia no existe.
    @Volatile var pararAlArrancar = false

    @Volatile var estado = PARADO
    @Volatile var fuente = "micro"
    @Volatile var n = 0
    @Volatile var bytes = 0L

    // Si la app esta en pantalla.
    @Volatile var appALaVista = false

    /**
     * Guarded by the synchronized almacen(). There is one instance per process, built from the
     * application context.
     */
    private var guardado: Almacen? = null
    @Volatile var receptor: ((String) -> Unit)? = null

    @Synchronized fun almacen(contexto: Context): Almacen {
        val a = guardado
        if (a != null) return a
        val b = Almacen(File(contexto.applicationContext.filesDir, "trozos"))
        guardado = b
        return b
    }

    /**
     * The duration sent to the page is derived from the bytes written.
     */
    fun estadoJson() = Mensajes.estadoActual(estado, fuente, n, Trozos.segundos(bytes))

    fun emitir(json: String) {
        // With no receiver the message is dropped. A failing receiver is ignored.
        try { receptor?.invoke(json) } catch (_: Exception) {}
    }

    /** Suelta el sello y deja la grabacion en parado. */
    fun liberar() {
        // The flags are cleared before the seal is freed, so a new start that takes the seal never
        // has its own flags reset.
        lanzando = false
        pararAlArrancar = false
        estado = PARADO
        ocupada.set(false)
    }
}
