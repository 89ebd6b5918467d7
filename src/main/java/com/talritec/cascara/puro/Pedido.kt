package com.talritec.cascara.puro

/**
 * Selección de la página: qué fuentes prender y cómo se troza. Puro y validado.
 */
data class Pedido(val fuente: String, val burbuja: Boolean, val trozoSeg: Int) {

    /**
     * AMBAS turns on both conMicro and conApps.
     */
    val conMicro: Boolean get() = fuente == MICRO || fuente == AMBAS
    val conApps: Boolean get() = fuente == APPS || fuente == AMBAS

    companion object {
        const val AMBAS = "ambas"
        const val MICRO = "micro"
        const val APPS = "apps"

        /** 5 min por defecto. */
        const val TROZO_NORMAL = 300

        const val TROZO_MIN = 5

        const val TROZO_MAX = 3600

        /** Null si la fuente no es una de las tres conocidas. */
        fun validar(fuente: String?, burbuja: Boolean, trozoSeg: Int): Pedido? {
            // Matching is exact and case-sensitive: "Micro" gives null.
            if (fuente == null || fuente !in listOf(MICRO, APPS, AMBAS)) return null
            return Pedido(fuente, burbuja, trozoValido(trozoSeg))
        }

        /**
         * 0/negativo → normal; por debajo del mínimo, al mínimo; por encima del
         * máximo, al máximo. Siempre un entero dentro del rango.
         */
        fun trozoValido(trozoSeg: Int): Int = when {
            // Examples: -1 and 0 give 300, 3 gives 5, 4000 gives 3600.
            trozoSeg <= 0 -> TROZO_NORMAL
            trozoSeg < TROZO_MIN -> TROZO_MIN
            trozoSeg > TROZO_MAX -> TROZO_MAX
            else -> trozoSeg
        }
    }
}
