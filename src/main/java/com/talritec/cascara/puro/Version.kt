package com.talritec.cascara.puro

import org.json.JSONObject

/**
 * version.json: qué versión está publicada, si vale, si hay que avisar y
 * cuándo volver a mirar. Puro, sin Android.
 */
object Version {
    const val CASA = "descargas.example"

    /** Dónde se publica la ficha de versiones. */
    const val DONDE = "https://descargas.example/android/version.json"

    /** Tope de peso del APK publicado: 150 MB. */
    const val PESO_MAXIMO = 150L * 1024 * 1024

    /** Seis horas entre consultas. */
    const val CADA_MS = 6L * 60 * 60_000

    /** Un día sin volver a avisar del mismo código. */
    const val CALLA_MS = 24L * 60 * 60_000

    /**
     * Exactly 64 lowercase hex digits. leer lowercases sha256 before this check, so uppercase
     * input still passes.
     */
    private val HUELLA = Regex("^[0-9a-f]{64}$")
    /**
     * Starts with a letter or digit and is at most 31 characters long.
     */
    private val NOMBRE = Regex("^[0-9A-Za-z][0-9A-Za-z.\\-]{0,30}$")

    /**
     * Lee el bloque de esta app en la ficha. null si la ficha está vacía, es
     * demasiado grande, está malformada o no pasa la validación.
     */
    fun leer(json: String?, app: String): Publicada? {
        // The length cap is checked before parsing, so oversized text is never handed to
        // JSONObject.
        if (json.isNullOrBlank() || json.length > 20_000) return null
        return try {
            // A missing codigo, nombre, sha256 or peso falls back to 0 or "", which valida
            // rejects.
            val b = JSONObject(json).optJSONObject(app) ?: return null
            val p = Publicada(
                codigo = b.optInt("codigo", 0),
                nombre = b.optString("nombre", ""),
                url = b.optString("url", ""),
                sha256 = b.optString("sha256", "").lowercase(),
                peso = b.optLong("peso", 0)
            )
            if (valida(p)) p else null
        } catch (_: Exception) { null }
    }

    /** True si el JSON trae sección "bretaro" o "floro". */
    fun esFicha(json: String?): Boolean {
        if (json.isNullOrBlank() || json.length > 20_000) return false
        return try {
            val j = JSONObject(json)
            j.has("bretaro") || j.has("floro")
        } catch (_: Exception) { false }
    }

    /** Código, nombre, huella, peso, esquema, host y ruta de la descarga. */
    fun valida(p: Publicada): Boolean {
        if (p.codigo <= 0 || !NOMBRE.matches(p.nombre) || !HUELLA.matches(p.sha256)) return false
        // A peso of 0 or above 157286400 bytes (150 MB) fails.
        if (p.peso !in 1..PESO_MAXIMO) return false
        if (Direcciones.esquema(p.url) != "https" || Direcciones.host(p.url) != CASA) return false
        return rutaDeAndroid(p.url)
    }

    /** La ruta del link vive bajo /android/ y es un APK; ni dobles puntos ni barras invertidas. */
    private fun rutaDeAndroid(url: String): Boolean {
        val resto = url.substringAfter("://").substringAfter('/', "")
        val ruta = "/" + resto.substringBefore('?').substringBefore('#')
        return ruta.startsWith("/android/") && ruta.endsWith(".apk") &&
            !ruta.contains("..") && !ruta.contains('\\')
    }

    /** Hay publicado un código estrictamente más alto que el instalado. */
    fun hayNueva(instalado: Int, p: Publicada?): Boolean =
        p != null && p.codigo > instalado

    /**
     * Si toca avisar: código distinto al ya callado, reloj que saltó hacia
     * atrás, o pasadas las 24 horas.
     */
    fun seAvisa(p: Publicada, calladoCodigo: Int, calladoCuando: Long, ahora: Long): Boolean {
        // A different code always notifies, even if the previous one was silenced a moment ago.
        if (p.codigo != calladoCodigo) return true
        // Without this, the negative difference would keep the notice silent until the clock
        // caught up.
        if (ahora < calladoCuando) return true
        return ahora - calladoCuando >= CALLA_MS
    }

    /** Resumen en hexadecimal minúscula. */
    fun huella(resumen: ByteArray): String = resumen.joinToString("") { "%02x".format(it) }

    /** Porciento de bajada para la barra, entre 0 y 100. */
    fun porciento(bajado: Long, total: Long): Int =
        if (total <= 0) 0 else (bajado * 100 / total).coerceIn(0, 100).toInt()

    /**
     * Hay que mirar si nunca se miró, si el reloj saltó hacia atrás
     * (ahora < ultima) o si ya pasaron 6 horas.
     */
    fun tocaMirar(ahora: Long, ultima: Long): Boolean =
        ultima <= 0L || ahora < ultima || ahora - ultima >= CADA_MS
}
