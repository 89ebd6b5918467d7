package com.talritec.cascara.puro

/**
 * Los clics del móvil: cada tipo de aviso lleva una micro-firma, una
 * secuencia corta de pulsos. Aquí sólo el PLAN (qué pulsos y cuándo):
 * puro, sin Android, testeable.
 */
object Tacto {

    /** Tope de duración de la secuencia entera. Una firma, no una canción. */
    const val MAX_MS = 600L

    /** Tipos de pulso, de más suave a más fuerte, más el doble toque. */
    enum class Efecto { TIC, CLIC, FIRME, DOBLE }

    /** Un pulso de la secuencia: cuál y en qué milisegundo empieza. */
    data class Paso(val ms: Long, val efecto: Efecto)

    /**
     * La secuencia para cada tipo: "tic" e "interruptor" (un tic), "meta",
     * "aviso" (doble toque), "hecho", "sello", "deshacer", y para lo demás
     * (también null) un clic.
     */
    fun pasos(tipo: String?): List<Paso> = when (tipo) {
        "interruptor", "tic" -> listOf(Paso(0, Efecto.TIC))
        "meta" -> listOf(
            Paso(0, Efecto.TIC), Paso(70, Efecto.TIC),
            Paso(140, Efecto.CLIC), Paso(220, Efecto.CLIC),
            Paso(330, Efecto.FIRME)
        )
        "aviso" -> listOf(Paso(0, Efecto.DOBLE))
        "hecho" -> listOf(Paso(0, Efecto.CLIC), Paso(70, Efecto.FIRME))
        "sello" -> listOf(Paso(0, Efecto.CLIC), Paso(90, Efecto.CLIC), Paso(200, Efecto.FIRME))
        "deshacer" -> listOf(Paso(0, Efecto.FIRME), Paso(60, Efecto.TIC))
        else -> listOf(Paso(0, Efecto.CLIC))
    }

    /** [duración en ms, intensidad 1..255] de un pulso en la vibración. */
    fun zumbido(e: Efecto): Pair<Long, Int> = when (e) {
        // Intensity rises with the enum order, TIC 70 < CLIC 150 < FIRME 255, and 255 is the top
        // of the range. The longest signature, "meta", ends at 330 + 22 = 352 ms, under MAX_MS.
        Efecto.TIC -> 8L to 70
        Efecto.CLIC -> 14L to 150
        Efecto.FIRME -> 22L to 255
        Efecto.DOBLE -> 16L to 160
    }
}
