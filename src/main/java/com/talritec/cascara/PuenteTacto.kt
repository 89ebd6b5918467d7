/*
 * Lets inside pages trigger short haptic feedback. tocar checks the current URL and the vibrator,
 * throttles rapid tic/tac calls, then asks Tacto.pasos for steps, each an effect plus a delay. It
 * plays zero-delay steps at once and posts the rest to the main thread. efecto turns each step
 * into a predefined system effect or, on older versions, a one-shot using the duration and
 * amplitude from Tacto.zumbido. Every call is gated on urlActual, so paginaEmpezo must keep it
 * current.
 */
package com.talritec.cascara

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Tacto

/**
 * El "pasamanos" que le da vibracion a la web.
 *
 * DE DENTRO del navegador se usa con [NOMBRE]:
 *    - KreskoTacto.puede() -> "si" (hay vibrador), "no" (no hay) o "fuera".
 *    - KreskoTacto.tocar("clic") -> vibra. No espera.
 *
 * Los pasos de cada vibracion los da el nucleo puro ([Tacto]); este puente
 * solo los juega con el vibrador del celular.
 *
 * Solo le hablan las paginas de dentro ([Direcciones]).
 */
class PuenteTacto(context: Context, private val web: WebView) {

    companion object {
        /** El nombre con el que la pagina lo ve como `window.KreskoTacto`. */
        const val NOMBRE = "KreskoTacto"
    }

    private val ctx: Context = context.applicationContext
    private val principal = Handler(Looper.getMainLooper())

    /** Cuando vibro por ultima vez, para espaciar los tic/tac muy seguidos. */
    @Volatile
    private var ultimo = 0L

    /** La URL que esta en pantalla ahora. */
    @Volatile
    private var urlActual: String = ""

    /** El vibrador, resuelto una sola vez. */
    private val vibrador: Vibrator? by lazy {
        try {
            // From API 31 the default vibrator comes from VibratorManager, and earlier from the
            // deprecated service. A failure yields null, which lazy caches, so it is not retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Instala el pasamanos en la web: desde aqui ya se puede vibrar adentro. */
    fun conectar() = web.addJavascriptInterface(this, NOMBRE)

    /** La pagina EMPEZO una navegacion nueva: la URL se renueva. */
    fun paginaEmpezo(url: String) {
        urlActual = url
    }

    /** La version de este puente, para que la web sepa con que cuenta. */
    @JavascriptInterface
    fun version(): String = "1"

    /** Pregunta si hay vibracion. Responde SOLO si esta adentro. */
    @JavascriptInterface
    fun puede(): String {
        // Outside pages get "fuera" before the vibrator is even resolved.
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        val vib = vibrador
        return if (vib != null && vib.hasVibrator()) "si" else "no"
    }

    /** Vibra segun el motivo. */
    @JavascriptInterface
    fun tocar(motivo: String?): String {
        if (!Direcciones.esDeDentro(urlActual)) return "fuera"
        val vib = vibrador ?: return "no"
        if (!vib.hasVibrator()) return "no"
        val ahora = System.currentTimeMillis()
        // Los tic/tac que llegan casi juntos se descartan.
        if (ahora - ultimo < 25L && (motivo == "tic" || motivo == "tac")) {
            return "ok"
        }
        // Only calls that play move ultimo. Example: tic every 10 ms plays at 0, drops 10 and 20
        // (both under 25), plays at 30, so about one in three sounds.
        ultimo = ahora
        // The motive is cut to 20 characters before Tacto sees it; null passes through as null.
        for (paso in Tacto.pasos(motivo?.take(20))) {
            // Zero-delay steps play on the calling bridge thread. Each posted delay counts from
            // this call, not from the previous step.
            if (paso.ms == 0L) {
                efecto(vib, paso.efecto)
            } else {
                // Diferido en vez de dormir el hilo del navegador.
                principal.postDelayed({ efecto(vib, paso.efecto) }, paso.ms)
            }
        }
        return "ok"
    }

    /**
     * Juega un paso. API 29+ usa los efectos predefinidos del sistema; de ahi para
     * abajo se arma uno de un tiro, con la amplitud por defecto en los aparatos sin
     * control de fuerza.
     */
    private fun efecto(v: Vibrator, ef: Tacto.Efecto) {
        try {
            // The when covers every Tacto.Efecto, so a new effect value will not compile until it
            // is mapped here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val id = when (ef) {
                    Tacto.Efecto.CLIC -> VibrationEffect.EFFECT_CLICK
                    Tacto.Efecto.DOBLE -> VibrationEffect.EFFECT_DOUBLE_CLICK
                    Tacto.Efecto.FIRME -> VibrationEffect.EFFECT_HEAVY_CLICK
                    Tacto.Efecto.TIC -> VibrationEffect.EFFECT_TICK
                }
                v.vibrate(VibrationEffect.createPredefined(id))
            } else {
                val (ms, amp) = Tacto.zumbido(ef)
                val vef = VibrationEffect.createOneShot(
                    ms,
                    if (v.hasAmplitudeControl()) amp else VibrationEffect.DEFAULT_AMPLITUDE
                )
                v.vibrate(vef)
            }
        } catch (e: Exception) {
            // El motor no anda: fin en silencio.
        }
    }
}
