package com.talritec.cascara.puro

import kotlin.math.max

/** Cuenta un tope de espera que se puede pausar y reanudar. */
internal class EsperaVisible(private val topeMs: Long = TOPE_A_LA_VISTA_MS) {
    private var desde: Long? = null
    private var gastado = 0L

    fun empezar(ahora: Long) { desde = ahora; gastado = 0L }
    fun pausar(ahora: Long) { desde?.let { gastado += ahora - it }; desde = null }
    fun reanudar(ahora: Long) { desde = ahora }

    fun restante(ahora: Long): Long? = desde?.let { max(0L, topeMs - gastado - (ahora - it)) }
    fun vencida(ahora: Long): Boolean = restante(ahora) == 0L

    companion object {
        // Tiempos de conexión y lectura, en ms.
        const val CONECTAR_MS = 4000
        const val LEER_MS = 4000

        // Tope de espera por defecto, en ms.
        const val TOPE_A_LA_VISTA_MS = 8_000L
    }
}
