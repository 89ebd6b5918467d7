package com.talritec.cascara.puro

import org.json.JSONArray
import org.json.JSONObject

/**
 * El lector de webs, la parte PURA: leer el pedido de la página, el
 * veredicto y el JS de vuelta, sin Android.
 */
object Voz {

    /** Tope del texto a leer. */
    const val MAX_TEXTO = 3900

    /** Rango de velocidad. */
    const val VEL_MIN = 0.5f
    const val VEL_MAX = 3.0f

    /** El veredicto. */
    const val OK = "ok"
    const val NO = "no"
    const val FUERA = "fuera"

    /**
     * Lee un pedido: null si está roto, si el id no es un entero positivo o
     * si no hay texto. Nunca lanza.
     */
    fun leer(json: String?): PedidoVoz? {
        if (json == null || json.length > 20000) return null
        val o = try { JSONObject(json) } catch (_: Exception) { return null }
        // A Double counts only when it is whole, e.g. 7.0 but not 7.5. Any other type, including a
        // string, rejects the request.
        val id = when (val x = o.opt("id")) {
            is Int -> x.toLong()
            is Long -> x
            is Double -> if (x % 1.0 == 0.0) x.toLong() else return null
            else -> return null
        }
        if (id <= 0) return null
        val texto = o.opt("texto") as? String ?: return null
        // Cut before the blank check, so long text keeps only its first MAX_TEXTO chars.
        val t = cortar(texto)
        if (t.isBlank()) return null
        return PedidoVoz(
            id = id,
            texto = t,
            idioma = (o.opt("lang") as? String ?: "").take(20).filter {
                // The first 20 chars are taken before filtering, so the result may be shorter than
                // 20.
                it.isLetterOrDigit() || it == '-' || it == '_'
            },
            voz = (o.opt("voz") as? String ?: "").take(200),
            velocidad = entre(numero(o.opt("rate"), 1f), VEL_MIN, VEL_MAX),
            tono = entre(numero(o.opt("pitch"), 1f), 0.5f, 2f)
        )
    }

    /**
     * NaN and infinities fall back to the default, because entre would pass NaN through unclamped.
     */
    private fun numero(v: Any?, d: Float): Float = when (v) {
        is Number -> v.toFloat().takeUnless { it.isNaN() || it.isInfinite() } ?: d
        else -> d
    }

    /** Corta al tope sin partir un par sustituto. */
    fun cortar(s: String): String =
        if (s.length <= MAX_TEXTO) s
        else s.substring(0, if (s[MAX_TEXTO - 1].isHighSurrogate()) MAX_TEXTO - 1 else MAX_TEXTO)

    /**
     * De (origen, json, motor) sale (veredicto, pedido): primero si la página
     * es de dentro, luego si hay pedido y si el motor está listo.
     */
    fun decidir(urlPagina: String, json: String?, motorListo: Boolean): Pair<String, PedidoVoz?> {
        // Origin is checked first: an outside page gets FUERA even with a valid request.
        if (!Direcciones.esDeDentro(urlPagina)) return FUERA to null
        val p = leer(json) ?: return NO to null
        // A valid request with the engine not ready still answers NO, and the request is dropped.
        if (!motorListo) return NO to null
        return OK to p
    }

    /** El JS que avisa a la página (`window.__kreskoVoz`) con tipo, id y posición. */
    fun aviso(tipo: String, id: Long = 0, pos: Int = -1): String {
        val arg = JSONObject().put("tipo", tipo)
        if (id > 0) arg.put("id", id)
        if (pos >= 0) arg.put("pos", pos)
        // A missing handler does nothing, and errors thrown by the page's handler are swallowed.
        return "(function(){try{window.__kreskoVoz&&window.__kreskoVoz($arg)}catch(e){}})()"
    }

    /**
     * El catálogo de voces en JSON (nombre, idioma, local): orden preservado,
     * sin repetidos, sin nombres vacíos.
     */
    fun voces(lista: List<Triple<String, String, Boolean>>): String {
        val vistos = HashSet<String>()
        val cajon = JSONArray()
        for ((nombre, lang, local) in lista) {
            // Duplicates are judged by name only. The first entry wins and keeps its lang and
            // local.
            if (nombre.isBlank() || !vistos.add(nombre)) continue
            cajon.put(JSONObject().put("name", nombre).put("lang", lang).put("local", local))
        }
        return cajon.toString()
    }

    private fun entre(v: Float, a: Float, b: Float): Float =
        if (v < a) a else if (v > b) b else v
}
