package com.talritec.cascara.puro

import org.json.JSONObject

/**
 * Desbloqueo con la huella, sin dependencias de Android: decide si la
 * página puede pedirlo, lee el pedido y arma la respuesta para la página.
 */
object Huella {

    /** Largo máximo del motivo ya limpio. */
    const val MAX_MOTIVO = 80

    /** Largo máximo del id que manda la página. */
    const val MAX_ID = 200

    const val NO = "no"
    const val FUERA = "fuera"
    const val OK = "ok"
    const val OCUPADO = "ocupado"

    /**
     * Lee un pedido de la huella desde su mensaje. Nula si no trae un id
     * usable o si el motivo no es texto; el motivo se limpia y se recorta
     * a [MAX_MOTIVO].
     */
    fun leer(json: String?): PedidoHuella? {
        // Null and anything over 4000 characters are rejected before parsing, so oversized
        // messages never reach JSONObject.
        if (json == null || json.length > 4000) return null
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        // The id must already be a JSON string: a numeric or object id gives null instead of being
        // converted.
        val id = obj.opt("id") as? String ?: return null
        if (id.isEmpty() || id.length > MAX_ID) return null
        // El id vuelve a la página dentro de un script: no se aceptan
        // mitades de pareja sueltas.
        if (!empareja(id)) return null
        val crudo = obj.opt("motivo")
        val motivo = when {
            // A missing motivo or a JSON null counts as an empty reason; a number, object or other
            // non-string rejects the whole request.
            crudo == null || crudo == JSONObject.NULL -> ""
            crudo is String -> limpiarMotivo(crudo)
            else -> return null
        }
        return PedidoHuella(id, motivo)
    }

    /**
     * Quita del texto los caracteres de control, los separadores de línea
     * y los blancos; cada tramo quitado entre caracteres visibles queda
     * como un solo espacio. Después recorta a [MAX_MOTIVO] sin dejar al
     * aire una mitad de pareja.
     */
    fun limpiarMotivo(s: String): String {
        val sb = StringBuilder(s.length)
        var hueco = false
        fun acepta(c: Char) {
            // A space is added only between two kept characters: leading gaps find the builder
            // empty and trailing gaps are never flushed. Example: "  a\n\tb  " becomes "a b".
            if (hueco && sb.isNotEmpty()) sb.append(' ')
            sb.append(c)
            hueco = false
        }
        for (c in s) {
            if (!esVisible(c) || c.isWhitespace()) hueco = true else acepta(c)
        }
        if (sb.length <= MAX_MOTIVO) return sb.toString()
        // If the 80th character is a high surrogate, the cut moves to 79 so the pair is not split;
        // trimEnd drops a space left at the edge.
        val corte = if (Character.isHighSurrogate(sb[MAX_MOTIVO - 1])) MAX_MOTIVO - 1
            else MAX_MOTIVO
        return sb.substring(0, corte).trimEnd()
    }

    /** Todo lo bastante visible para mostrarse tal cual, emojis incluidos. */
    private fun esVisible(c: Char): Boolean {
        if (c.code < 0x20 || c.code == 0x7F) return false
        // C1 control characters are rejected as well as C0 ones.
        if (c.code in 0x80..0x9F) return false
        return c != '\u2028' && c != '\u2029'
    }

    /**
     * ¿Toda mitad alta de pareja va seguida de una baja, sin bajas sueltas?
     */
    private fun empareja(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                Character.isHighSurrogate(c) -> {
                    // A high surrogate at the end or before a non-low character fails; the extra
                    // increment skips its low half.
                    if (i + 1 >= s.length || !Character.isLowSurrogate(s[i + 1])) return false
                    i++
                }
                Character.isLowSurrogate(c) -> return false
            }
            i++
        }
        return true
    }

    /**
     * Qué pasa con el pedido que llega: fuera de origen, inválido o sin
     * sensor, ocupado, o aceptado. El orden de las comprobaciones importa.
     */
    fun decidir(
        urlPagina: String,
        json: String?,
        ocupado: Boolean,
        aparatoPuede: Boolean,
    ): DecisionHuella {
        // Origin is checked first, so an outside page gets FUERA whatever it sends; a malformed
        // request gets NO before sensor or busy state is considered; OCUPADO is only reported for
        // a valid request on a capable device.
        if (!Direcciones.esDeDentro(urlPagina)) return DecisionHuella(FUERA, null)
        val pedido = leer(json) ?: return DecisionHuella(NO, null)
        if (!aparatoPuede) return DecisionHuella(NO, null)
        if (ocupado) return DecisionHuella(OCUPADO, null)
        return DecisionHuella(OK, pedido)
    }

    /** Subtítulo del diálogo, con el nombre de la app ya limpio. */
    fun subtitulo(nombreApp: String): String = "Confirma que eres tú para abrir ${limpiarMotivo(nombreApp)}"

    /** "si" cuando la página es de dentro y el aparato puede usar la huella. */
    fun puede(urlPagina: String, aparatoPuede: Boolean): String =
        if (Direcciones.esDeDentro(urlPagina) && aparatoPuede) "si" else "no"

    /**
     * El resultado que vuelve a la página: id, si pasó y la causa si no
     * ([CANCELADA] o, para todo lo demás, [ERROR]).
     */
    fun resultado(id: String, ok: Boolean, motivo: String): String {
        // Any failure reason other than exactly CANCELADA collapses to ERROR, so no other text
        // reaches the page; on success the cause is empty.
        val causa = if (ok) "" else if (motivo == CANCELADA) CANCELADA else ERROR
        return "{\"id\":${Mensajes.texto(id)},\"ok\":$ok,\"motivo\":${Mensajes.texto(causa)}}"
    }

    /** El script que entrega el resultado a la página. */
    fun llamada(id: String, ok: Boolean, motivo: String): String =
        "window.__kreskoHuella && window.__kreskoHuella(${resultado(id, ok, motivo)})"

    const val CANCELADA = "cancelada"
    const val ERROR = "error"
}
