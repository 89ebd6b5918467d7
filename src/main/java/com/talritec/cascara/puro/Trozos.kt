package com.talritec.cascara.puro

import kotlin.math.max

/**
 * Las cuentas de una grabación sin Android: cuántos segundos lleva, cómo se
 * llaman sus trozos, qué trozo sigue, y el reloj que se lee en pantalla.
 */
object Trozos {

    /** 16 kHz × 2 bytes PCM16 × 1 canal: 32000 bytes por segundo de voz. */
    private const val BYTES_POR_SEG = Audio.BYTES_POR_SEGUNDO.toLong()

    /** `/__nativo/trozo/N`: la ruta al trozo N. */
    private val RUTA = Regex("^/__nativo/trozo/(\\d{1,9})$")

    /** Nombre de un trozo en disco: `N.pcm` (o `N.pcm.parte`). */
    private val NOMBRE = Regex("^(\\d{1,9})\\.pcm(\\.parte)?$")

    /** De bytes de PCM16 16 kHz a segundos, redondeando al segundo más cercano. */
    fun segundos(bytes: Long): Int =
        (max(0L, bytes) + BYTES_POR_SEG / 2).div(BYTES_POR_SEG).toInt()

    /** El N de una ruta `/__nativo/trozo/N`, o null si no es una ruta de trozo. */
    fun deRuta(ruta: String): Int? = RUTA.matchEntire(ruta)?.groupValues?.get(1)?.toIntOrNull()

    /** El N de un nombre de archivo de trozo, o null si no lo es. */
    fun deNombre(nombre: String): Int? = NOMBRE.matchEntire(nombre)?.groupValues?.get(1)?.toIntOrNull()

    /** El siguiente número de trozo libre dados los que ya hay en disco. */
    fun siguienteN(existentes: Collection<Int>): Int = (existentes.maxOrNull() ?: -1) + 1

    /** El reloj m:ss que se lee en pantalla (h:mm:ss pasada la hora). */
    fun reloj(seg: Int): String {
        // Negative input shows as "0:00". Example: 3725 gives h=1, m=2, q=5, so "1:02:05". 65
        // gives "1:05", with minutes unpadded below the hour.
        val s = max(0, seg)
        val h = s / 3600
        val m = (s % 3600) / 60
        val q = s % 60
        fun dos(n: Int) = if (n < 10) "0$n" else "$n"
        return if (h > 0) "$h:${dos(m)}:${dos(q)}" else "$m:${dos(q)}"
    }

    /** El tamaño máximo de cada archivo: segundos por trozo × bytes/seg. */
    fun bytesPorTrozo(trozoSeg: Int): Long = trozoSeg.toLong() * BYTES_POR_SEG

    /**
     * Cuántos bytes caben en el trozo actual sin pasarse de su tope.
     * 0 si el trozo ya está lleno o no se quiere nada.
     */
    fun cuantoCabe(escritos: Long, tope: Long, quiero: Int): Int {
        // Example: tope 320000, escritos 319000, quiero 4096 gives 1000. The min is taken in Long,
        // so the Int result never exceeds quiero.
        val resto = tope - escritos
        return if (quiero <= 0 || resto <= 0) 0 else minOf(quiero.toLong(), resto).toInt()
    }
}
