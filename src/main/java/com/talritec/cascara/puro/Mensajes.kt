package com.talritec.cascara.puro

import java.util.Locale

/**
 * Arma los mensajes JSON que van de la aplicación a la página.
 */
object Mensajes {

    /** El texto como cadena JSON entre comillas, con sus escapes. */
    fun texto(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.code < 0x20 || c.code == 0x7F ||
                    c == '\u2028' || c == '\u2029' ||
                    // `<`, `>` y `&` también van escapados.
                    c == '<' || c == '>' || c == '&' ->
                    append("\\u%04x".format(Locale.US, c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    /** `{"tipo":"estado","estado":"x","motivo":"x"}`. */
    fun estado(estado: String, motivo: String): String =
        "{\"tipo\":\"estado\",\"estado\":${texto(estado)},\"motivo\":${texto(motivo)}}"

    /** `{"tipo":"trozo","n":2,"seg":300,"final":false}`. */
    fun trozo(n: Int, seg: Int, final: Boolean): String =
        "{\"tipo\":\"trozo\",\"n\":$n,\"seg\":$seg,\"final\":$final}"

    /**
     * `{"tipo":"nivel","pico":0.412}`.
     */
    fun nivel(pico: Float): String {
        // `coerceIn` deja pasar NaN; en ese caso se manda 0.
        val limpio = if (pico.isNaN()) 0f else pico.coerceIn(0f, 1f)
        // Locale.US keeps a dot as the decimal separator, since a comma would break the JSON;
        // 0.4126 is sent as 0.413, and infinities are clamped to 0 or 1.
        return "{\"tipo\":\"nivel\",\"pico\":${String.format(Locale.US, "%.3f", limpio)}}"
    }

    /** `{"tipo":"error","codigo":"x","mensaje":"x"}`. */
    fun error(codigo: String, mensaje: String): String =
        "{\"tipo\":\"error\",\"codigo\":${texto(codigo)},\"mensaje\":${texto(mensaje)}}"

    /**
     * `{"micro":bool,"apps":bool,"burbuja":bool}`.
     */
    fun puede(micro: Boolean, apps: Boolean, burbuja: Boolean): String =
        "{\"micro\":$micro,\"apps\":$apps,\"burbuja\":$burbuja}"

    /**
     * La foto del estado actual: estado, fuente, número de trozo y segundos.
     */
    fun estadoActual(estado: String, fuente: String, n: Int, seg: Int): String =
        "{\"estado\":${texto(estado)},\"fuente\":${texto(fuente)}," +
            "\"n\":$n,\"seg\":$seg}"

    /**
     * Los trozos pendientes, como arreglo JSON.
     */
    fun pendientes(lista: List<Trozo>): String = lista.joinToString(
        prefix = "[", postfix = "]", separator = ",",
    ) { t -> "{\"n\":${t.n},\"seg\":${t.seg},\"final\":${t.final}}" }
}
