package com.talritec.cascara.puro

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Lógica pura de direcciones: decide a qué destino va cada URL, sin tocar Android
 * (no se usa `Uri`).
 */
internal object Direcciones {

    /** Host de la cuenta. */
    const val CASA_CUENTA = "cuenta.empresa.example"

    /** Esquema propio con el que se puede volver de la cuenta. */
    const val ESQUEMA_VUELTA = "kreskoapp"

    /** Topes del pase de compartir. */
    const val MAX_TITULO = 300
    const val MAX_TEXTO = 4000
    const val MAX_DIRECCION = 6000

    /** Casas que se navegan dentro de la pestaña. */
    val DE_DENTRO = setOf("bretaro.empresa.example", "floro.empresa.example", "cuenta.empresa.example")

    /** Casa → app hermana. */
    val CASAS_DE_APP = mapOf(
        "bretaro.empresa.example" to "com.empresa.bretaro",
        "floro.empresa.example" to "com.empresa.floro",
    )

    /** Forma válida de un id de paquete. */
    private val PAQUETE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    /** Paquete de la app hermana de la casa de [url]; solo para `https`. */
    fun paqueteDeLaCasa(url: String): String? {
        if (esquema(url) != "https") return null
        return CASAS_DE_APP[host(url)]
    }

    /** Página de la cuenta desde la que bajar la app de [paquete]. */
    fun paginaParaBajar(paquete: String): String =
        "https://cuenta.empresa.example/android#" + paquete.substringAfterLast('.')

    /** ¿Lleva espacios o caracteres de control? */
    private fun rara(url: String): Boolean = url.any { it.code <= 0x20 || it.code == 0x7f }

    /** Esquema bien formado (RFC 3986): letra, y letras/dígitos/+ - . adentro. */
    fun esquema(url: String): String {
        val c = url.indexOf(':')
        if (c <= 0) return ""
        val e = url.substring(0, c)
        if (!e[0].isLetter()) return ""
        if (!e.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }) return ""
        return e.lowercase()
    }

    /** Host en minúsculas, o vacío si falta, es IPv6 o no es un nombre simple. */
    fun host(url: String): String {
        if (rara(url)) return ""
        val e = esquema(url)
        if (e.isEmpty()) return ""
        val resto = url.substring(e.length + 1)
        if (!(resto.startsWith("//") || resto.startsWith("\\\\") || resto.startsWith("/\\") || resto.startsWith("\\/"))) return ""
        var auth = resto.substring(2)
        val fin = auth.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
        if (fin >= 0) auth = auth.substring(0, fin)
        auth.lastIndexOf('@').let { if (it >= 0) auth = auth.substring(it + 1) }
        if (auth.startsWith("[")) return ""
        auth.lastIndexOf(':').let { if (it >= 0) auth = auth.substring(0, it) }
        auth = auth.lowercase()
        if (auth.isEmpty() || auth.any { it !in 'a'..'z' && it !in '0'..'9' && it != '.' && it != '-' }) return ""
        return auth
    }

    /** ¿Es `https` de una casa de dentro? */
    fun esDeDentro(url: String): Boolean = esquema(url) == "https" && host(url) in DE_DENTRO

    /**
     * De un link de Play (http(s)://play.google.com/store/apps/details o
     * market://details) saca el paquete.
     */
    fun paqueteDePlay(url: String): String? {
        if (rara(url)) return null
        val e = esquema(url)
        val esPlay = when (e) {
            "http", "https" ->
                host(url) == "play.google.com" && rutaDe(url).startsWith("/store/apps/details")
            "market" -> url.substring(e.length + 1).startsWith("//details")
            else -> false
        }
        if (!esPlay) return null
        val query = url.substringAfter('?', "").substringBefore('#')
        val par = query.split('&').firstOrNull { it.startsWith("id=") } ?: return null
        val id = par.substring(3)
        return id.takeIf { it.matches(PAQUETE) }
    }

    /** Ruta tras el host, sin query ni fragmento. */
    private fun rutaDe(url: String): String {
        val e = esquema(url)
        val resto = url.substring(e.length + 1)
        if (resto.length < 2) return ""
        val cuerpo = resto.substring(2)
        val fin = cuerpo.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
        if (fin < 0 || cuerpo[fin] == '?' || cuerpo[fin] == '#') return ""
        return cuerpo.substring(fin).substringBefore('?').substringBefore('#')
    }

    /**
     * A qué destino le toca una URL.
     *  - `https` de la casa de otra app hermana → HERMANA.
     *  - `https` de la cuenta que no se queda dentro → CUENTA.
     *  - `https` de una casa de dentro → DENTRO.
     *  - `https` / `http` de Play → PLAY.
     *  - `https` / `http` sin host → NADA; con host → FUERA.
     *  - `blob`, `about` → DENTRO.
     *  - `market` → PLAY si trae paquete, si no FUERA.
     *  - `intent`, `data`, `file`, `javascript`, `android-app`, `content` o sin esquema → NADA.
     *  - cualquier otro esquema → FUERA.
     */
    fun destino(url: String, miCasa: String = ""): Destino {
        if (url.isEmpty() || rara(url)) return Destino.NADA
        return when (esquema(url)) {
            "https" -> {
                val h = host(url)
                // Primero la casa de otra app hermana, luego la cuenta, las de dentro y Play.
                if (miCasa.isNotEmpty() && h in CASAS_DE_APP && h != miCasa.lowercase()) Destino.HERMANA
                else if (h == CASA_CUENTA && !seQuedaDentro(url)) Destino.CUENTA
                else if (h in DE_DENTRO) Destino.DENTRO
                else if (paqueteDePlay(url) != null) Destino.PLAY
                else if (h.isEmpty()) Destino.NADA
                else Destino.FUERA
            }
            "http" -> if (paqueteDePlay(url) != null) Destino.PLAY
                else if (host(url).isEmpty()) Destino.NADA else Destino.FUERA
            "blob", "about" -> Destino.DENTRO
            "market" -> if (paqueteDePlay(url) != null) Destino.PLAY else Destino.FUERA
            "intent", "data", "file", "javascript", "android-app", "content", "" -> Destino.NADA
            else -> Destino.FUERA
        }
    }

    /**
     * ¿La página de la cuenta se queda en la pestaña? `/conectar` con `reentrar=1`,
     * `/android` y lo que cuelga de él.
     */
    fun seQuedaDentro(url: String): Boolean {
        val ruta = rutaDe(url)
        if (ruta == "/conectar" && pares(url).any { it == "reentrar=1" }) return true
        if (ruta == "/android" || ruta.startsWith("/android/")) return true
        return false
    }

    /** Pares de la query, sin los vacíos. */
    private fun pares(url: String): List<String> =
        url.substringBefore('#').substringAfter('?', "").split('&').filter { it.isNotEmpty() }

    /** En `/conectar`, añade `android=<app>` si falta y [app] son solo letras minúsculas. */
    fun paraLaPestana(url: String, app: String): String {
        if (rutaDe(url) != "/conectar") return url
        if (app.isEmpty() || app.any { it !in 'a'..'z' }) return url
        if (pares(url).any { it.startsWith("android=") }) return url
        val fragmento = if (url.contains('#')) "#" + url.substringAfter('#') else ""
        val partes = url.substringBefore('#')
        val sep = if (partes.contains('?')) "&" else "?"
        return partes + sep + "android=" + app + fragmento
    }

    /**
     * Regreso de la cuenta a mi casa (`https` o `kreskoapp`): la URL `https` con la llave
     * pasada tras el `#`, o null si no es de mi casa o no es de dentro.
     */
    fun vueltaDeLaCuenta(url: String, miCasa: String): String? {
        val e = esquema(url)
        if (e != "https" && e != "kreskoapp") return null
        if (host(url) != miCasa.lowercase()) return null
        val reconstruida = if (e == "kreskoapp") "https" + url.substring(e.length) else url
        if (!esDeDentro(reconstruida)) return null
        return conLlaveTrasAlmohadilla(reconstruida)
    }

    /** Añade `entrar=1` a la query si falta. */
    fun conEntrar(url: String): String {
        if (pares(url).any { it == "entrar=1" }) return url
        val partes = url.substringBefore('#')
        val fragmento = if (url.contains('#')) "#" + url.substringAfter('#') else ""
        val sep = if (partes.contains('?')) "&" else "?"
        return partes + sep + "entrar=1" + fragmento
    }

    /** ¿Es el `/conectar` de la cuenta que pide entrar, y no por correo? */
    fun esEntrar(url: String): Boolean =
        esquema(url) == "https" && host(url) == CASA_CUENTA
            && rutaDe(url) == "/conectar" && !seQuedaDentro(url)
            && pares(url).none { it == "con=correo" }

    /**
     * Destino tras conectar: el `volver` de [conectar] si es `https` de mi casa, si no
     * [inicio]; sin fragmento y seguido del [pase] codificado.
     */
    fun destinoConPase(conectar: String, miCasa: String, inicio: String, pase: String): String {
        var destino = inicio
        pares(conectar).firstOrNull { it.startsWith("volver=") }?.let { v ->
            val vuelto = try {
                URLDecoder.decode(v.substringAfter('='), "UTF-8")
            } catch (_: Exception) { null }
            if (vuelto != null && !rara(vuelto) && esquema(vuelto) == "https" && host(vuelto) == miCasa.lowercase()
            ) destino = vuelto
        }
        return destino.substringBefore('#') + "#" + codificar(pase)
    }

    /** Saca el par de la llave de la query y lo pone, decodificado, tras el `#`. */
    private fun conLlaveTrasAlmohadilla(url: String): String {
        val pares = pares(url)
        pares.firstOrNull { it.startsWith("pase=") } ?: return url
        val pase = try {
            URLDecoder.decode(pares.first { it.startsWith("pase=") }.substringAfter('='), "UTF-8")
        } catch (_: Exception) { return url }
        val restantes = pares.filter { !it.startsWith("pase=") }
        val base = url.substringBefore('#').substringBefore('?')
        val query = if (restantes.isEmpty()) "" else "?" + restantes.joinToString("&")
        return base + query + if (pase.isNotEmpty()) "#$pase" else ""
    }

    /** Ficha del paquete en la tienda. */
    fun fichaEnTienda(paquete: String): String = "market://details?id=$paquete"

    /** La misma ficha en la web de Play. */
    fun fichaEnWeb(paquete: String): String =
        "https://play.google.com/store/apps/details?id=$paquete"

    // ── compartir texto ──

    /** Quita caracteres de control (salvo salto de línea y tabulador) y recorta. */
    private fun limpio(s: String?): String {
        val e = s ?: ""
        return e.filter { it == '\n' || it == '\t' || (it.code >= 0x20 && it.code != 0x7f) }.trim()
    }

    /** Corta a [max] CARACTERES sin partir un par sustituto. */
    private fun cortar(s: String, max: Int): String {
        if (s.length <= max) return s
        var n = max
        if (n > 0 && s[n - 1].isHighSurrogate()) n -= 1
        return s.substring(0, n)
    }

    /** Codifica como `encodeURIComponent`: el espacio viaja como `%20`, no como `+`. */
    private fun codificar(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Dirección para compartir título y texto a partir de [inicio]; null si no queda
     * nada que compartir.
     */
    fun compartir(inicio: String, titulo: String?, texto: String?): String? {
        val t = cortar(limpio(titulo), MAX_TITULO)
        var x = cortar(limpio(texto), MAX_TEXTO)
        if (t.isEmpty() && x.isEmpty()) return null
        val base = inicio + (if (inicio.contains('?')) "&" else "?") + "compartir=1"
        // Se acorta solo el TEXTO hasta entrar en el tope.
        while (true) {
            val sb = StringBuilder(base)
            if (t.isNotEmpty()) sb.append("&titulo=").append(codificar(t))
            if (x.isNotEmpty()) {
                sb.append(if (SOLO_ENLACE.matches(x)) "&enlace=" else "&texto=").append(codificar(x))
            }
            val url = sb.toString()
            if (url.length <= MAX_DIRECCION || x.isEmpty()) return url
            x = cortar(x, x.length - maxOf(1, x.length / 10)).trimEnd()
        }
    }

    private val SOLO_ENLACE = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)

    /**
     * Nombre de archivo seguro: sin caracteres de control ni los excluidos, recortado
     * en los extremos, de hasta 120 caracteres y nunca vacío.
     */
    fun nombreSeguro(nombre: String?): String {
        var n = (nombre ?: "").filter { it.code >= 0x20 && it.code != 0x7f && it !in "\\/:*?\"<>|" }
        n = n.trim().trim('.').trim()
        n = cortar(n, 120)
        return n.ifEmpty { "descarga" }
    }
}
