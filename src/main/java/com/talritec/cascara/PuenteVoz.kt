/*
 * Gives inside pages text-to-speech through the system engine. conectar registers the bridge and
 * starts the engine, whose init callback later moves estado from "preparando" to "lista" or "no",
 * attaches the progress listener and notifies the page. hablar asks Voz.decidir for a request,
 * then on the main thread picks a voice or language, sets rate and pitch and speaks. The request
 * id serves as the utterance id, so progress events map back to it. Every event becomes a
 * Voz.aviso script delivered through avisar, which drops it when the current page is outside.
 */
package com.talritec.cascara

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Voz
import java.io.IOException
import java.util.Locale

/**
 * El "pasamanos" que le pone VOZ a la web con el motor de lectura en voz alta
 * del celular. Los textos de respuesta y de aviso los arma el nucleo puro ([Voz]).
 *
 * DE DENTRO del navegador se usa con [NOMBRE]:
 *    - KreskoVoz.version() -> "1".
 *    - KreskoVoz.estado() -> "preparando" / "lista" / "no", o "fuera".
 *    - KreskoVoz.voces() -> json con las voces instaladas en el sistema; mientras
 *      el motor no esta listo responde []. Al quedar listo se avisa "voces".
 *    - KreskoVoz.hablar(json) -> "ok" si se manda a hablar, o lo que decida
 *      [Voz.decidir]; lo que pasa despues llega como aviso.
 *    - KreskoVoz.parar() -> "ok".
 *
 * Los avisos le llegan a la web por evaluateJavascript (ver [Voz.aviso]), solo si
 * la pagina es de dentro ([Direcciones]).
 */
class PuenteVoz(context: Context, private val web: WebView) {

    companion object {
        /** El nombre con el que la pagina lo ve como `window.KreskoVoz`. */
        const val NOMBRE = "KreskoVoz"
    }

    private val ctx: Context = context.applicationContext
    private val principal = Handler(Looper.getMainLooper())

    /** El motor de voz; null si no se pudo crear o ya se apago. */
    private var tts: TextToSpeech? = null

    /** La URL que esta en pantalla ahora. */
    @Volatile
    private var urlActual: String = ""

    /** "preparando" / "lista" / "no": lo que el motor ya sabe decir de si mismo. */
    @Volatile
    private var estado: String = "preparando"

    /** El identificador del ultimo mensaje mandado a hablar (0 si ninguno). */
    @Volatile
    private var turno: Long = 0L

    /** Monta la ventanilla y prende el motor. */
    fun conectar() {
        web.addJavascriptInterface(this, NOMBRE)
        // The constructor returns before the engine is ready; the status comes later in the
        // lambda.
        val motor = try {
            TextToSpeech(ctx) { st ->
                // Al quedar listo se escuchan sus avisos y se le avisa a la web que hay voces.
                estado = if (st == TextToSpeech.SUCCESS) "lista" else "no"
                if (estado == "lista") {
                    escuchar()
                    // Tells a page that got [] from voces earlier that asking again is now
                    // worthwhile.
                    avisar(Voz.aviso("voces"))
                }
            }
        } catch (e: Exception) {
            // Un celular sin motor de voz: el puente queda sin voz.
            estado = "no"
            null
        }
        tts = motor
    }

    /** La pagina EMPEZO una navegacion nueva: la URL se renueva. */
    fun paginaEmpezo(url: String) {
        urlActual = url
    }

    /** Apaga el motor de voz. */
    fun alDestruir() {
        // After shutdown the engine cannot be reused, so tts is nulled and estado forced to "no";
        // voces then returns [] and hablar reports unreadiness to Voz.decidir.
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            // motor ya cerrado
        }
        tts = null
        estado = "no"
    }

    /** La version de este puente. */
    @JavascriptInterface
    fun version(): String = "1"

    /** El estado del motor ("preparando" / "lista" / "no"), o "fuera". */
    @JavascriptInterface
    fun estado(): String = if (!Direcciones.esDeDentro(urlActual)) "fuera" else estado

    /**
     * Las voces INSTALADAS en el sistema, en json, ordenadas por idioma, con las que
     * no necesitan red primero, y por nombre.
     */
    @JavascriptInterface
    fun voces(): String {
        // The engine list is read only once init succeeded; before that, or outside, the page gets
        // an empty JSON array.
        if (!Direcciones.esDeDentro(urlActual) || estado != "lista") return "[]"
        return try {
            // Voices flagged "notInstalled" are dropped. Sorting is by language tag, then by
            // network need with false first, then by name; of two "es-ES" voices, the offline one
            // comes first. Each voice becomes name, tag and an offline flag.
            Voz.voces(
                tts?.getVoices().orEmpty()
                    .filter { "notInstalled" !in (it.features ?: emptySet<String>()) }
                    .sortedWith(
                        compareBy(
                            { it.locale.toLanguageTag() },
                            { it.isNetworkConnectionRequired },
                            { it.name }
                        )
                    )
                    .map { Triple(it.name, it.locale.toLanguageTag(), !it.isNetworkConnectionRequired) }
            )
        } catch (e: Exception) {
            "[]"
        }
    }

    /**
     * Habla un mensaje. Responde en el acto; lo que pasa con el mensaje (inicio,
     * palabra, fin, corte, error) le llega a la web como aviso.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun hablar(json: String?): String {
        // Readiness reaches Voz.decidir as one boolean; with no pedido its answer goes back
        // untouched.
        val (respuesta, pedido) = Voz.decidir(urlActual, json, estado == "lista" && tts != null)
        if (pedido == null) return respuesta
        // El motor se maneja desde el hilo principal.
        principal.post {
            // tts is read again on the main thread because alDestruir may have nulled it after
            // decidir saw it ready; the page then gets an "error" notice for this id.
            val motor = tts
            if (motor == null) {
                avisar(Voz.aviso("error", pedido.id))
                return@post
            }
            try {
                turno = pedido.id
                // Primero la voz pedida por nombre; si no esta, el idioma.
                var elegida: Voice? = null
                // The voice is matched by exact name. An empty or unknown name falls back to the
                // language, with underscores turned to hyphens so "es_AR" becomes "es-AR"; with
                // neither, the engine keeps its previous voice.
                if (pedido.voz.isNotEmpty()) {
                    for (v in motor.voices.orEmpty()) if (v.name == pedido.voz) { elegida = v; break }
                }
                if (elegida != null) {
                    motor.setVoice(elegida)
                } else if (pedido.idioma.isNotEmpty()) {
                    motor.setLanguage(Locale.forLanguageTag(pedido.idioma.replace('_', '-')))
                }
                // Rate and pitch stay set on the engine between calls, so each request sets them
                // again.
                motor.setSpeechRate(pedido.velocidad)
                motor.setPitch(pedido.tono)
                // QUEUE_FLUSH drops anything still speaking, which reports as "corte" through
                // onStop. The id string is the utterance id the listener parses back. A failed
                // enqueue gets no callbacks, so "error" is sent here.
                if (motor.speak(pedido.texto, TextToSpeech.QUEUE_FLUSH, Bundle(), pedido.id.toString()) != TextToSpeech.SUCCESS) {
                    avisar(Voz.aviso("error", pedido.id))
                }
            } catch (e: Exception) {
                avisar(Voz.aviso("error", pedido.id))
            }
        }
        return "ok"
    }

    /** Para en el acto y se olvida lo que quedaba. */
    @JavascriptInterface
    fun parar(): String {
        // Stop also runs on the main thread; an interrupted message reports "corte" through onStop
        // once the listener is attached.
        principal.post {
            try {
                tts?.stop()
            } catch (e: Exception) {
                // ya mudo
            }
        }
        return "ok"
    }

    /** Escucha el progreso del motor y lo pasa a la web como avisos. */
    private fun escuchar() {
        // Each callback parses the utterance id back to a Long, using 0 when it is not numeric;
        // callbacks may arrive off the main thread, which avisar handles by posting.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) =
                avisar(Voz.aviso("inicio", utteranceId.toLongOrNull() ?: 0L))

            override fun onDone(utteranceId: String) =
                avisar(Voz.aviso("fin", utteranceId.toLongOrNull() ?: 0L))

            @Deprecated("Android lo sigue llamando en versiones viejas")
            override fun onError(utteranceId: String) =
                avisar(Voz.aviso("error", utteranceId.toLongOrNull() ?: 0L))

            // Both onError overloads map to the same notice, so old and new engines report alike.
            override fun onError(utteranceId: String, errorCode: Int) =
                avisar(Voz.aviso("error", utteranceId.toLongOrNull() ?: 0L))

            override fun onStop(utteranceId: String, interrupted: Boolean) =
                avisar(Voz.aviso("corte", utteranceId.toLongOrNull() ?: 0L))

            // Only the start offset of the word about to be spoken is forwarded; end and frame are
            // dropped.
            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) =
                avisar(Voz.aviso("palabra", utteranceId.toLongOrNull() ?: 0L, start))
        })
    }

    /** Le pasa un aviso a la web, solo si la pagina es de dentro. */
    private fun avisar(js: String) {
        // The URL is checked when the post runs, so a notice queued while inside is dropped if the
        // page has meanwhile gone outside.
        principal.post {
            if (!Direcciones.esDeDentro(urlActual)) return@post
            try {
                web.evaluateJavascript(js, null)
            } catch (e: Exception) {
                // WebView ya liberado: se pierde el aviso.
            }
        }
    }
}
