package com.talritec.cascara.puro

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import org.json.JSONObject

/**
 * Lógica pura del widget de hábitos: sin Android ni estado. Lee el JSON que
 * deja la app, lo valida y decide textos, llama, pelaje, fondo y cielo.
 */
object Widget {

    /** Longitud máxima del JSON que se acepta. */
    const val MAX = 8000

    val PELAJES = setOf("verde", "rosa", "negro", "marfil")
    val ETAPAS = setOf("dormida", "viva", "roja", "violeta", "negra")
    val ESTADOS_SEMANA = setOf(
        "completo", "encendido", "protegido", "libre", "pausa",
        "reavivado", "perdido", "pendiente", "vacio", "futuro"
    )
    val ANIMOS = setOf("contento", "celebra", "duerme", "espera", "lenio", "pausa", "saluda")

    /**
     * Color base del cielo según la hora cuando no hay salida/puesta de sol:
     * ciclo noche → mañana → mediodía → tarde → noche.
     */
    private val PASOS = listOf(
        0.0 to Cielo.NO,
        5.0 to Cielo.NO,
        6.5 to Cielo.AM,
        9.0 to Cielo.MD,
        16.0 to Cielo.MD,
        18.3 to Cielo.AT,
        19.6 to Cielo.NO,
        24.0 to Cielo.NO,
    )

    /**
     * null or an unknown value falls back to "normal".
     */
    fun plan(valor: String?): String =
        if (valor != null && valor in setOf("normal", "socio", "pro")) valor else "normal"

    /**
     * Resuelve el aspecto visual contra el plan: los aspectos Pro (marfil,
     * noir, auto_pro) solo valen con plan Pro; fuera de él caen a su par
     * libre. Lo desconocido cae a 'auto'.
     */
    fun aspecto(a: String?, plan: String): String = when {
        a != null && a in setOf("claro", "oscuro", "auto", "sistema") -> a
        // 'in' on a map checks its keys.
        a != null && a in mapOf("marfil" to "claro", "noir" to "oscuro", "auto_pro" to "auto") ->
            if (plan == "pro") a else mapOf("marfil" to "claro", "noir" to "oscuro", "auto_pro" to "auto")[a]!!
        else -> "auto"
    }

    /**
     * ¿Es de día? Con salida y puesta conocidas, día es [salida, puesta);
     * sin ellas cae a la regla genérica de 7 a 19 h.
     */
    fun deDia(hora: Double, sale: Double? = null, pone: Double? = null): Boolean =
        if (sale != null && pone != null) hora >= sale && hora < pone else hora >= 7.0 && hora < 19.0

    /**
     * Superficie del widget: o bien un cielo (pesos por color) o bien un
     * color liso.
     */
    data class Fondo(val cielos: Map<Cielo, Double>, val liso: String?) {
        /** ¿Fondo claro? */
        val claro: Boolean
            get() = liso?.let { it == "claro" || it == "marfil" } ?: Widget.claro(cielos)

        /** ¿Fondo noir? */
        val noir: Boolean
            get() = liso == "noir" || (cielos[Cielo.NOIR] ?: 0.0) > 0.5
    }

    /**
     * Decide el fondo a partir del aspecto, de si se quiere cielo y de la
     * hora. 'preferencia' puede forzar el cielo ("vivo") o el liso ("liso").
     */
    fun fondo(
        aspecto: String,
        cielo: Boolean,
        hora: Double,
        nocheSistema: Boolean,
        preferencia: String = "app",
        sale: Double? = null,
        pone: Double? = null,
    ): Fondo {
        // An explicit preference overrides the 'cielo' flag.
        val vivo = when (preferencia) { "vivo" -> true; "liso" -> false; else -> cielo }
        return when (aspecto) {
            "marfil" -> if (vivo) Fondo(mapOf(Cielo.MARFIL to 1.0), null) else Fondo(emptyMap(), "marfil")
            "noir" -> if (vivo) Fondo(mapOf(Cielo.NOIR to 1.0), null) else Fondo(emptyMap(), "noir")
            "auto_pro" -> if (vivo) Fondo(cielos("auto", hora, sale, pone), null)
                      else Fondo(emptyMap(), if (deDia(hora, sale, pone)) "marfil" else "noir")
            else -> if (vivo) Fondo(cielos("vivo", hora, sale, pone), null)
                    else Fondo(emptyMap(), when (aspecto) {
                        "claro" -> "claro"
                        "oscuro" -> "petroleo"
                        "sistema" -> if (nocheSistema) "petroleo" else "claro"
                        else -> if (deDia(hora, sale, pone)) "claro" else "petroleo"
                    })
        }
    }

    /**
     * Mensaje del widget según el estado del día y la hora. Nunca festeja
     * mientras falta un hábito por la noche.
     */
    fun mensaje(d: Datos?, hora: Double): String {
        if (d == null) return "Toca para entrar"
        // El nombre del usuario cierra el mensaje cuando lo tenemos.
        val yo = d.nombre?.let { ", $it" } ?: ""
        // Sin el indicador 'hoy', el día cuenta como hecho si hay algo marcado.
        val cerrado = d.hoy ?: (d.ahoraHecho || d.sumaHechos > 0)
        return when {
            // Checked before the plain "safe" case so that, from 19 h on, one pending item is
            // flagged.
            cerrado && hora >= 19.0 && d.faltaUno -> "Te falta 1 para cerrar el día"
            cerrado -> "¡Racha a salvo$yo!"
            // A zero streak takes precedence over the hour-based messages.
            d.racha == 0 -> "¡Empieza hoy$yo!"
            hora >= 19.0 -> "¡Aún estás a tiempo$yo!"
            hora < 12.0 -> "¡Buen día$yo! Te espera tu racha"
            else -> "¡Ven ya$yo!"
        }
    }

    /** Resuelve el tema contra el plan: los temas Pro solo valen con plan Pro. */
    fun tema(t: String?, plan: String): String = when {
        t != null && t in setOf("vivo", "liso") -> t
        // Pro themes fall back to "vivo" outside the Pro plan.
        t != null && t in setOf("noir", "marfil", "auto") && plan == "pro" -> t
        else -> "vivo"
    }

    data class Item(val texto: String, val hecho: Boolean)

    /** Estado de la racha que la app deja bajo la clave 'r'. */
    data class Racha(
        val etapa: String,
        val azul: Boolean,
        val hecho: Boolean,
        val lenos: Int,
        val semana: List<String>,
        val perfecta: Boolean,
        val encendidos: Int,
        val mejor: Int,
        val reavivar: Int,
        val animo: String,
        val frase: String?,
    )

    data class Datos(
        val app: String,
        val plan: String,
        val tema: String,
        val racha: Int,
        val ahora: String?,
        val ahoraMin: Int,
        val ahoraHecho: Boolean,
        val suma: List<Item>,
        val ultima: String?,
        val ultimaSeg: Int,
        val aspecto: String = "auto",
        val cielo: Boolean = true,
        val nombre: String? = null,
        // null = el JSON no trae la clave 'hoy'.
        val hoy: Boolean? = null,
        // null si no hay pelaje válido elegido.
        val pelaje: String? = null,
        // Hora de salida y puesta del sol; null si faltan o no son válidas.
        val sale: Double? = null,
        val pone: Double? = null,
        // Día en formato YYYY-MM-DD, o null.
        val dia: String? = null,
        // null = el JSON no trae la clave 'r'.
        val r: Racha? = null,
    ) {
        val sumaHechos get() = suma.count { it.hecho }
        /**
         * Needs at least 2 items and exactly one pending, so a single-item list never counts.
         */
        val faltaUno get() = suma.size >= 2 && (suma.size - sumaHechos) == 1
    }

    /**
     * Sanea un texto del JSON: recorta, cambia caracteres de control por
     * espacios y acorta con "…" si pasa de max. Lo vacío o no textual es null.
     */
    private fun texto(s: Any?, max: Int): String? {
        // Values that are not strings, numbers included, become null.
        val t = (s as? String)?.trim() ?: return null
        val limpio = t.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
        if (limpio.isEmpty()) return null
        // Example: with max 40, a 50-character text keeps 39 characters plus "…", at most 40.
        return if (limpio.length > max) limpio.substring(0, max - 1).trimEnd() + "…" else limpio
    }

    /**
     * A missing or non-numeric value becomes 0, and a Double is truncated, before clamping.
     */
    private fun entero(o: JSONObject, k: String, lo: Int, hi: Int): Int =
        when (val v = o.opt(k)) {
            is Int -> v
            is Long -> v.toInt()
            is Double -> v.toInt()
            else -> 0
        }.coerceIn(lo, hi)

    /**
     * Salida y puesta del sol validadas: salida entre 3 y 11 h, puesta entre
     * 14 y 22 h y al menos 6 h de diferencia. Si no, null.
     */
    fun solValido(o: JSONObject?): Pair<Double, Double>? {
        if (o == null) return null
        val sale = o.optDouble("sale", Double.NaN)
        val pone = o.optDouble("pone", Double.NaN)
        // Example: sale 6.5 with pone 20 passes, but sale 10 with pone 15 fails because the gap is
        // only 5 h.
        if (sale.isNaN() || pone.isNaN() || sale < 3.0 || sale > 11.0 || pone < 14.0 || pone > 22.0 || pone - sale < 6.0) return null
        return sale to pone
    }

    /** Resultado de marcar un item: qué se marcó, su texto, su nuevo estado y el día. */
    data class Marca(val que: String, val i: Int, val texto: String, val hecho: Boolean, val dia: String?)

    /**
     * Alterna un item (suma[i] o el ahora) y devuelve el JSON actualizado y
     * qué cambió, o null si el JSON es de otra app, no es válido o el índice
     * no cuadra. Al marcar algo como hecho, el día queda hecho.
     */
    fun marcar(json: String?, app: String, que: String, i: Int): Pair<String, Marca>? {
        // The length is checked before parsing, so oversized input is never parsed.
        if (json == null || json.length > MAX) return null
        // Any parse error yields null instead of propagating.
        val o = try { JSONObject(json) } catch (e: Exception) { return null }
        if (o.optString("app") != app) return null
        // optString returns "" for a missing key, which is treated as no day.
        val dia = o.optString("dia").let { if (it.isNotEmpty()) it else null }
        if (que == "suma") {
            val a = o.optJSONArray("suma") ?: return null
            // The limit of 6 matches the number of items that leer reads.
            if (i !in 0 until a.length() || i >= 6) return null
            val it = a.optJSONObject(i) ?: return null
            // An item whose text is empty or not a string cannot be toggled.
            val t = texto(it.opt("t"), 40) ?: return null
            val hecho = !it.optBoolean("h", false)
            it.put("h", hecho)
            // Only marking an item done sets 'hoy' and r.hecho. Unmarking leaves both as they
            // were.
            if (hecho) {
                o.put("hoy", true)
                o.optJSONObject("r")?.put("hecho", true)
            }
            return o.toString() to Marca("suma", i, t, hecho, dia)
        }
        if (que == "ahora") {
            val it = o.optJSONObject("ahora") ?: return null
            val t = texto(it.opt("t"), 40) ?: return null
            val hecho = !it.optBoolean("h", false)
            it.put("h", hecho)
            if (hecho) {
                o.put("hoy", true)
                o.optJSONObject("r")?.put("hecho", true)
            }
            return o.toString() to Marca("ahora", 0, t, hecho, dia)
        }
        return null
    }

    /** ¿El JSON es de esta app y está marcado como vacío? */
    fun vaciar(json: String?, app: String): Boolean {
        if (json == null || json.length > MAX) return false
        val o = try { JSONObject(json) } catch (e: Exception) { return false }
        return o.optString("app") == app && o.optBoolean("vacio", false)
    }

    fun leer(json: String?, app: String): Datos? {
        if (json == null || json.length > MAX) return null
        val o = try { JSONObject(json) } catch (e: Exception) { return null }
        // A 'vacio' flag means there is nothing to show, the same as invalid input.
        if (o.optString("app") != app || o.optBoolean("vacio", false)) return null
        val plan = plan(o.optString("plan"))
        val suma = ArrayList<Item>()
        o.optJSONArray("suma")?.let { a ->
            for (i in 0 until minOf(a.length(), 6)) {
                val it = a.optJSONObject(i) ?: continue
                val t = texto(it.opt("t"), 40) ?: continue
                suma.add(Item(t, it.optBoolean("h", false)))
            }
        }
        val ahora = o.optJSONObject("ahora")
        return Datos(
            app = app,
            plan = plan,
            tema = tema(o.optString("tema"), plan),
            racha = entero(o, "racha", 0, 100000),
            ahora = ahora?.let { texto(it.opt("t"), 40) },
            ahoraMin = ahora?.let { entero(it, "min", 0, 1440) } ?: 0,
            ahoraHecho = ahora?.optBoolean("h", false) ?: false,
            suma = suma,
            ultima = o.optJSONObject("ultima")?.let { texto(it.opt("t"), 50) },
            ultimaSeg = o.optJSONObject("ultima")?.let { entero(it, "seg", 0, 86400) } ?: 0,
            aspecto = if (o.has("aspecto")) aspecto(o.optString("aspecto"), plan)
                      else when (tema(o.optString("tema"), plan)) { "marfil" -> "marfil"; "auto" -> "auto_pro"; "noir" -> "noir"; else -> "auto" },
            cielo = if (o.has("cielo")) o.optBoolean("cielo", true) else tema(o.optString("tema"), plan) != "liso",
            nombre = texto(o.opt("nombre"), 16),
            // Sin la clave 'hoy' queda null y rige el cálculo por items.
            hoy = if (o.has("hoy")) o.optBoolean("hoy", false) else null,
            // Solo pelajes conocidos; lo demás cae a null.
            pelaje = o.optString("pelaje").let { if (it in PELAJES) it else null },
            sale = solValido(o.optJSONObject("sol"))?.first,
            pone = solValido(o.optJSONObject("sol"))?.second,
            // YYYY-MM-DD o null.
            dia = o.optString("dia").let { if (it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) it else null },
            r = racha(o.optJSONObject("r")),
        )
    }

    /** Lee el bloque 'r' de la racha; la semana siempre queda con 7 estados. */
    fun racha(o: JSONObject?): Racha? {
        if (o == null) return null
        val semana = ArrayList<String>()
        o.optJSONArray("semana")?.let { a ->
            for (i in 0 until minOf(a.length(), 7))
                // Unknown states become "vacio", and entries beyond 7 are dropped.
                semana.add(a.optString(i).takeIf { it in ESTADOS_SEMANA } ?: "vacio")
        }
        // Pads to exactly 7 states, so callers can index every day of the week.
        while (semana.size < 7) semana.add("vacio")
        return Racha(
            etapa = o.optString("etapa").let { if (it in ETAPAS) it else "viva" },
            azul = o.optBoolean("azul", false),
            hecho = o.optBoolean("hecho", false),
            lenos = entero(o, "lenos", 0, 5),
            semana = semana,
            perfecta = o.optBoolean("perfecta", false),
            encendidos = entero(o, "encendidos", 0, 100000),
            mejor = entero(o, "mejor", 0, 100000),
            reavivar = entero(o, "reavivar", 0, 100000),
            animo = o.optString("animo").let { if (it in ANIMOS) it else "contento" },
            frase = texto(o.opt("frase"), 60),
        )
    }

    /**
     * ¿La llama está apagada? true cuando hay racha en curso, no está en azul
     * y el día aún no está hecho. Sin bloque 'r', nunca.
     */
    fun apagada(d: Datos): Boolean {
        val r = d.r ?: return false
        // Uses r.hecho, not the item list, to decide whether the day is done.
        return d.racha > 0 && !r.azul && !r.hecho
    }

    /**
     * Tipo de llama: sin bloque 'r' sale de la racha; con él, azul manda,
     * racha 0 es 'dormida' y si no la etapa guardada ('dormida' pasa a 'viva').
     */
    fun tipoLlama(d: Datos): String {
        val r = d.r ?: return llama(d.racha)
        return when {
            r.azul -> "azul"
            // After azul, a zero streak always shows 'dormida', whatever etapa says.
            d.racha <= 0 -> "dormida"
            r.etapa == "dormida" -> "viva"
            else -> r.etapa
        }
    }

    /**
     * Nombre del recurso de cuadros de la llama:
     * llamaf_<tipo>_<movimiento|momento|apagada>, o llama_<tipo> si está quieta.
     */
    fun cuadrosLlama(d: Datos, movimiento: String, momento: String?): String {
        val et = tipoLlama(d)
        return when {
            // An unlit flame overrides every movement and moment.
            apagada(d) -> "llamaf_${et}_apagada"
            // The azul moment on an azul flame uses the 'viva' resource.
            momento == "azul" && et == "azul" -> "llamaf_viva_azul"
            // A sleeping flame never gets the marcar animation.
            momento == "marcar" && et != "dormida" -> "llamaf_${et}_marcar"
            movimiento == "quieto" -> "llama_$et"
            movimiento == "vivo" -> "llamaf_${et}_vivo"
            else -> "llamaf_${et}_sutil"
        }
    }

    /**
     * Recurso de la mascota: kreski_<pelaje>[_<animo>]. Sin pelaje elegido,
     * el del plan. El pelaje marfil y el ánimo 'contento' no llevan sufijo.
     */
    fun kreski(pelaje: String?, plan: String, animo: String?): String {
        // Without a chosen coat, pro → negro, socio → rosa, anything else → verde.
        val pet = pelaje ?: if (plan == "pro") "negro" else if (plan == "socio") "rosa" else "verde"
        return if (animo == null || animo == "contento" || pet == "marfil") "kreski_$pet" else "kreski_${pet}_$animo"
    }

    /** Nombre de la llama según los días de racha. */
    fun llama(racha: Int): String = when {
        racha >= 100 -> "negra"
        racha >= 30 -> "violeta"
        racha >= 7 -> "roja"
        racha >= 1 -> "viva"
        else -> "dormida"
    }

    /**
     * Escala logarítmica de la llama: 0.82 por debajo de 7 días; desde 0.86
     * a los 7 días hasta 1.18 a los 100, donde se topa.
     */
    fun escala(racha: Int): Float =
        if (racha < 7) 0.82f
        else minOf(1.18, 0.86 + 0.32 * ln(racha / 7.0) / ln(100.0 / 7.0)).toFloat()

    /** Interpola linealmente entre los colores de PASOS según la hora. */
    private fun vivo(h: Double): Map<Cielo, Double> {
        val out = LinkedHashMap<Cielo, Double>()
        for (i in 0 until PASOS.size - 1) {
            val (ta, ca) = PASOS[i]
            val (tb, cb) = PASOS[i + 1]
            // The range is inclusive, so at a boundary hour the first matching segment wins.
            // Example: h = 7.75 lies between 6.5 (AM) and 9.0 (MD), so t = 0.5, giving AM 0.5 and
            // MD 0.5.
            if (h in ta..tb) {
                // Guards against dividing by zero if two steps share an hour.
                val t = if (tb == ta) 0.0 else (h - ta) / (tb - ta)
                out[ca] = (out[ca] ?: 0.0) + 1 - t
                out[cb] = (out[cb] ?: 0.0) + t
                return out
            }
        }
        return out
    }

    fun cielos(tema: String, hora: Double, sale: Double? = null, pone: Double? = null): Map<Cielo, Double> {
        // Normalises any hour, negative ones included, into [0, 24). Example: -1 becomes 23 and 24
        // becomes 0.
        val h = ((hora % 24) + 24) % 24
        // Real sun times are used only when both are present; otherwise the fixed steps apply.
        fun segunHora() = if (sale != null && pone != null) cieloDeLaApp(h, sale, pone) else vivo(h)
        return when (tema) {
            "noir" -> mapOf(Cielo.NOIR to 1.0)
            "marfil" -> mapOf(Cielo.MARFIL to 1.0)
            "liso" -> emptyMap()
            "auto" -> {
                // Reparte el cielo entre marfil (día) y noir (noche); la tarde va a medias.
                val v = segunHora()
                mapOf(
                    Cielo.MARFIL to (v[Cielo.AM] ?: 0.0) + (v[Cielo.MD] ?: 0.0) + (v[Cielo.AT] ?: 0.0) * 0.5,
                    Cielo.NOIR to (v[Cielo.NO] ?: 0.0) + (v[Cielo.AT] ?: 0.0) * 0.5,
                ).filterValues { it > 0 }
            }
            else -> segunHora().filterValues { it > 0 } // vivo
        }
    }

    /**
     * Cielo según la salida y la puesta reales: hitos del día alrededor de
     * ambas, cada uno con su color, y mezcla lineal entre los dos hitos que
     * rodean la hora.
     */
    fun cieloDeLaApp(hora: Double, sale: Double, pone: Double): Map<Cielo, Double> {
        fun n(t: Double): Double = ((t % 24) + 24) % 24
        val h = n(hora)
        // n() folds each milestone into [0, 24), so 24.0 becomes 0. Hours after the last milestone
        // are then handled by the clamp on tt.
        val horas = listOf(0.0, sale - 1, sale + 0.5, sale + 3, pone - 2.6, pone - 0.3, pone + 1.2, 24.0).map { n(it) }
        // Color de cada hito como índice en keys: 0 = no, 1 = am, 2 = md, 3 = at.
        val zonas = listOf(0, 0, 1, 2, 2, 3, 0, 0)
        // Sorting is needed because folded milestones can fall out of order. sortedBy is stable,
        // so milestones at equal hours keep their listed order.
        val orden = horas.indices.sortedBy { horas[it] }.map { horas[it] to zonas[it] }
        var i = 0
        // Stops at size - 2 so orden[i + 1] always exists. It picks the last milestone not after
        // h. Example: sale 7, pone 20 gives milestones 6, 7.5, 10, 17.4, 19.7 and 21.2. At h = 8,
        // ta = 7.5 (am) and tb = 10 (md), so tt = 0.2, giving AM 0.8 and MD 0.2.
        while (i < orden.size - 2 && orden[i + 1].first <= h) i++
        val (ta, i1) = orden[i]; val (tb, i2) = orden[i + 1]
        val span = tb - ta
        // The clamp makes hours outside the chosen pair take that pair's edge colour. A zero span
        // divides by 1 instead of 0.
        val tt = ((h - ta) / (if (span == 0.0) 1.0 else span)).coerceIn(0.0, 1.0)
        val keys = listOf(Cielo.NO, Cielo.AM, Cielo.MD, Cielo.AT)
        val out = LinkedHashMap<Cielo, Double>()
        for (k in keys.indices)
            // The lower milestone's colour gets 1 - tt and the upper one's gets tt. The four
            // weights always sum to 1, and if both milestones share a colour, that colour gets 1.
            out[keys[k]] = (if (k == i1) 1.0 else 0.0) * (1 - tt) + (if (k == i2) 1.0 else 0.0) * tt
        return out
    }

    /** ¿El cielo es claro? Suma de mañana, mediodía y marfil por encima de 0.55. */
    fun claro(c: Map<Cielo, Double>): Boolean =
        (c[Cielo.AM] ?: 0.0) + (c[Cielo.MD] ?: 0.0) + (c[Cielo.MARFIL] ?: 0.0) > 0.55

    /** Cuánto es noche: peso de noche más peso de noir. */
    fun noche(c: Map<Cielo, Double>): Double = (c[Cielo.NO] ?: 0.0) + (c[Cielo.NOIR] ?: 0.0)

    data class Astro(val x: Double, val y: Double, val calor: Double)

    enum class Cielo(val clave: String) {
        AM("am"),
        MD("md"),
        AT("at"),
        NO("no"),
        NOIR("noir"),
        MARFIL("marfil"),
    }

    /** Posición del sol en su arco entre salida y puesta; null fuera de ese rango. */
    fun sol(hora: Double, sale: Double = 6.0, pone: Double = 19.0): Astro? {
        // t runs from 0 at sunrise to 1 at sunset. Example: sale 6, pone 19, hora 12.5 gives t =
        // 0.5 and s = 1, so x = 0.55, y = 0.08 and calor = 0. Calor is 1 at either horizon.
        val t = (hora - sale) / (pone - sale)
        if (t < 0 || t > 1) return null
        val s = sin(PI * t)
        return Astro(0.4 + 0.3 * t, 0.30 - 0.22 * s, 1.0 - s)
    }

    /** Posición de la luna en su arco de 19 a 6 h; null fuera de ese rango. */
    fun luna(hora: Double): Astro? {
        // Hours before 6 are shifted by 24 so the night arc 19..30 is continuous. Example: 3 h
        // becomes 27, so t = 8/11.
        val h = if (hora < 6) hora + 24 else hora
        val t = (h - 19.0) / 11.0
        if (t < 0 || t > 1) return null
        return Astro(0.4 + 0.3 * t, 0.28 - 0.2 * sin(PI * t), 0.0)
    }

    /** Fase lunar como fracción 0..1 del mes sinódico; 0 = luna nueva. */
    fun fase(epochMs: Long): Double {
        val L = 29.530588853
        // The double modulo keeps the age non-negative for times before the reference instant.
        val edad = ((epochMs / 86_400_000.0 - 10962.759722222223) % L + L) % L
        val f = edad / L
        // Maps a value of exactly 1 back to 0, so the result stays in [0, 1).
        return f - floor(f)
    }

    /** Parte iluminada de la luna para una fase: 0 = nueva, 1 = llena. */
    fun luz(fase: Double): Double = (1 - cos(2 * PI * fase)) / 2

    /** Duración en segundos como mm:ss. */
    fun duracion(seg: Int): String = "%02d:%02d".format(seg / 60, seg % 60)
}
