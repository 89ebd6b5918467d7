package com.talritec.cascara.puro

/**
 * Audio — operaciones sobre tomas de PCM: mezclar, medir el pico y pasar a bytes.
 */
object Audio {
    const val FRECUENCIA = 16000            // mono 16-bit
    /**
     * 16000 samples × 2 bytes = 32000 bytes per second.
     */
    const val BYTES_POR_SEGUNDO = FRECUENCIA * 2

    /**
     * Suma la música debajo de la narración, toma a toma. Satura en vez de
     * dar la vuelta, así un golpe fuerte se corta limpio en vez de sonar raspado.
     */
    fun mezclar(narracion: ShortArray, musica: ShortArray, leidosN: Int, leidosM: Int) {
        val n = minOf(leidosN, leidosM, narracion.size, musica.size)
        for (i in 0 until n) {
            // The sum is an Int, so it cannot wrap before clamping: 30000 + 10000 = 40000 becomes
            // 32767.
            val suma = narracion[i] + musica[i]
            narracion[i] = recortar(suma)
        }
    }

    /** Qué tan fuerte es la toma, del 0 al 1. */
    fun pico(toma: ShortArray, leidos: Int): Float {
        var m = 0
        val n = minOf(leidos, toma.size)
        for (i in 0 until n) {
            val v = Math.abs(toma[i].toInt())
            if (v > m) m = v
        }
        // abs(-32768) is 32768, which gives exactly 1.
        return (m / 32768f).coerceAtMost(1f)
    }

    fun recortar(v: Int): Short = when {
        v > Short.MAX_VALUE -> Short.MAX_VALUE
        v < Short.MIN_VALUE -> Short.MIN_VALUE
        else -> v.toShort()
    }

    /** Pasa una toma de PCM a bytes (little-endian), para escribirla al trozo. */
    fun aBytes(toma: ShortArray, leidos: Int, salida: ByteArray): Int {
        // Stops at whichever is shortest. 100 samples into a 150-byte buffer writes 75 samples,
        // 150 bytes.
        val n = minOf(leidos, toma.size, salida.size / 2)
        for (i in 0 until n) {
            val v = toma[i].toInt()
            salida[i * 2] = (v and 0xFF).toByte()
            salida[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return n * 2
    }
}
