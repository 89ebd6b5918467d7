/*
 * Lets pages in the WebView ask the user to confirm their identity with a biometric or the screen
 * lock, keeping only the Android side here and leaving every yes/no rule to Huella. A page call to
 * pedir arrives on the JavaScript bridge thread, asks Huella.decidir for a verdict, claims the
 * single slot in enCurso, then posts the prompt to the main thread and arms a timeout. Whichever
 * path first clears enCurso through terminar is the only one that answers the page: a prompt
 * callback, the timeout, a failure or alDestruir. It answers with a script built by
 * Huella.llamada. paginaEmpezo must keep urlActual current, because the checks and the delivery
 * both read it.
 */
package com.talritec.cascara

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Huella
import com.talritec.cascara.puro.PedidoHuella
import java.util.concurrent.atomic.AtomicReference

/**
 * El "pasamanos" por donde la pagina le pide al celular que confirme quien es
 * (huella, cara o el bloqueo de pantalla).
 *
 * DE DENTRO del navegador se habla con [NOMBRE]: `KreskoHuella.puede()` dice
 * si se puede pedir y `KreskoHuella.pedir(json)` abre el dialogo del sistema;
 * el resultado vuelve a la pagina por evaluateJavascript.
 * Este puente solo se ocupa del MECANISMO (cartel, sensor, respuesta a la web);
 * LA REGLA vive en el nucleo puro ([Huella]).
 */
class PuenteHuella(
    private val actividad: AppCompatActivity,
    private val web: WebView
) {

    /**
     * TOPE_MS of 150_000 is two and a half minutes; an unanswered request is closed with "error"
     * after that.
     */
    companion object {
        /** El nombre con el que la pagina lo ve como `window.KreskoHuella`. */
        const val NOMBRE = "KreskoHuella"

        /** Tiempo maximo de espera del pedido antes de cerrarlo como error. */
        private const val TOPE_MS = 150_000L
    }

    /** Contexto de la aplicacion para el sensor (no la actividad). */
    private val contexto: Context = actividad.applicationContext

    /** La URL que esta en pantalla ahora. */
    @Volatile
    var urlActual: String = ""

    /** Un pedido que esta pidiendo el dedo (a lo sumo uno). */
    private class Turno(val pedido: PedidoHuella)

    /** El pedido que esta esperando al usuario, o nada. */
    private val enCurso = AtomicReference<Turno?>(null)

    /** El cartel del sistema; se guarda para poder cerrarlo. */
    private var dialogo: BiometricPrompt? = null

    /**
     * Main-looper handler that takes prompt display, the timeout and deliveries off the bridge
     * thread; alDestruir clears everything queued on it.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** Apagado al destruirse la pestana: de ahi no sale nada mas. */
    @Volatile
    private var destruido = false

    /** Monta la ventanilla: a partir de aqui la web puede pedirla. */
    fun conectar() = web.addJavascriptInterface(this, NOMBRE)

    /** La pagina EMPEZO una navegacion nueva: la URL se renueva antes de todo. */
    fun paginaEmpezo(url: String) {
        // Written on the navigation path and read from bridge threads; @Volatile makes the newest
        // value visible there.
        urlActual = url
    }

    /** Les dice a las paginas si pueden pedir (ver `puro.Huella.puede`). */
    @JavascriptInterface
    fun puede(): String = Huella.puede(urlActual, !destruido && aparatoPuede())

    /**
     * Levanta el cartel del celular. Responde en el acto ("ok" / "ocupado" o lo
     * que decida el nucleo puro); el resultado real llega DESPUES, por evaluateJavascript.
     */
    @JavascriptInterface
    fun pedir(json: String?): String {
        // After alDestruir every request is refused here without consulting Huella.
        if (destruido) return "no"
        // The busy flag passed here is only a snapshot, because another call can claim the slot
        // between this read and the compareAndSet below; that compareAndSet is the real guard.
        val juicio = Huella.decidir(
            urlActual,
            json,
            enCurso.get() != null,
            aparatoPuede()
        )
        // With no pedido, Huella's respuesta goes back to the page as is and nothing is shown.
        val pedido = juicio.pedido ?: return juicio.respuesta
        val turno = Turno(pedido)
        // Un solo dialogo a la vez.
        if (!enCurso.compareAndSet(null, turno)) return "ocupado"
        // The prompt must be built on the main thread; mostrar checks the slot again because the
        // request may already be closed when this runs.
        principal.post { mostrar(turno) }
        // Si no hay respuesta en tanto, se cierra por cuenta propia (el primero
        // que gana el compareAndSet de terminar es el que responde).
        principal.postDelayed({
            // Identity check on this exact Turno. Example: a request answered at 10 s, then a
            // second one started at 20 s; the first timer fires at 150 s, sees a different Turno
            // and does not cut off the second.
            if (enCurso.get() === turno) {
                cerrarDialogo()
                terminar(turno, false, "error")
            }
        }, TOPE_MS)
        // "ok" only means the prompt is scheduled; the outcome comes later through
        // evaluateJavascript.
        return "ok"
    }

    /** True si el aparato tiene biometria o un bloqueo de pantalla seguro. */
    private fun aparatoPuede(): Boolean {
        // Any exception from either system service counts as no capability, so puede and pedir
        // just see false.
        return try {
            // BIOMETRIC_WEAK also counts weaker sensor classes; a device with no enrolled
            // biometrics still qualifies through a secure lock screen.
            val biom = BiometricManager.from(contexto)
                .canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                ) == BiometricManager.BIOMETRIC_SUCCESS
            val cerradura = contexto.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            biom || (cerradura != null && cerradura.isDeviceSecure)
        } catch (e: Exception) {
            false
        }
    }

    /** Arma y muestra el cartel con el letrero que armo el nucleo puro. */
    private fun mostrar(turno: Turno) {
        if (enCurso.get() !== turno) return // se cerro antes de llegar al hilo de la IU
        // BiometricPrompt attaches a fragment to the activity, which cannot be committed once its
        // state is saved.
        if (destruido || actividad.isFinishing || actividad.isDestroyed ||
            actividad.supportFragmentManager.isStateSaved
        ) {
            // A mitad de una salida no se muestra el cartel: el pedido termina con error.
            terminar(turno, false, "error")
            return
        }
        try {
            // No negative button is set: the builder does not allow one when device credential is
            // allowed, and the system then offers the PIN, pattern or password fallback.
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(actividad.getString(R.string.app_name))
                .setSubtitle(Huella.subtitulo(actividad.getString(R.string.app_name)))
                .setConfirmationRequired(false)
            // The page's reason, already cleaned and cut by Huella.leer, is the description.
            if (turno.pedido.motivo.isNotEmpty()) info.setDescription(turno.pedido.motivo)
            // Both branches permit biometrics plus the device credential; from API 30 this is set
            // as an authenticator mask, and below that through the deprecated flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                info.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            } else {
                @Suppress("DEPRECATION")
                info.setDeviceCredentialAllowed(true)
            }
            // Callbacks run on the activity's main executor, so terminar delivers immediately from
            // them.
            val prompt = BiometricPrompt(
                actividad,
                ContextCompat.getMainExecutor(actividad),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        terminar(turno, true, "")
                    }

                    override fun onAuthenticationError(code: Int, mensaje: CharSequence) {
                        // El usuario cerro el dialogo o toco el boton negativo: no hubo
                        // error, se echo atras. Cualquier otra cosa es "error".
                        val motivo = if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        ) "cancelada" else "error"
                        // A cancel caused by cerrarDialogo arrives here as an error code after
                        // terminar has already cleared the slot, so its compareAndSet fails and
                        // the page is not answered twice.
                        terminar(turno, false, motivo)
                    }
                    // onAuthenticationFailed (dedo no reconocido, se reintenta) se ignora:
                    // Android ya lo dibuja y deja reintentar.
                }
            )
            // Kept so the timeout and alDestruir can cancel it; terminar's delivery clears it
            // again.
            dialogo = prompt
            prompt.authenticate(info.build())
        } catch (e: Exception) {
            // If building or authenticating throws, any half-opened prompt is cancelled and the
            // page gets "error".
            cerrarDialogo()
            terminar(turno, false, "error")
        }
    }

    /**
     * Cierra el pedido y le lleva a la pagina la respuesta. El compareAndSet
     * asegura a lo sumo una respuesta por pedido. En el hilo de la IU corre en el
     * acto; desde otro hilo se pasa al principal.
     */
    private fun terminar(turno: Turno, ok: Boolean, motivo: String) {
        // Only the caller that swaps this exact Turno for null goes on. A second callback for the
        // same request returns here, and so does a stale one after a newer request has begun.
        if (!enCurso.compareAndSet(turno, null)) return
        // The script is built before the thread hop, so the delivery only carries a string.
        val js = Huella.llamada(turno.pedido.id, ok, motivo)
        val entrega = Runnable {
            dialogo = null
            // Si la pagina ya no esta adentro, no hay a quien avisarle.
            if (!destruido && Direcciones.esDeDentro(urlActual)) {
                try {
                    web.evaluateJavascript(js, null)
                } catch (e: Exception) {
                    // WebView ya liberado: fin en silencio.
                }
            }
        }
        // Prompt callbacks and the timeout already run on the main thread and deliver at once; any
        // other thread hands the delivery to principal.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            entrega.run()
        } else {
            principal.post(entrega)
        }
    }

    /** Baja el cartel del sistema, si esta abierto. */
    private fun cerrarDialogo() {
        // Read and cleared first, so a second call finds nothing to cancel.
        val d = dialogo
        dialogo = null
        if (d != null) {
            try {
                d.cancelAuthentication()
            } catch (e: Exception) {
                // El dialogo ya se habia cerrado por si solo.
            }
        }
    }

    /** Apaga el puente: cierra el pedido abierto y saca la ventanilla de la web. */
    fun alDestruir() {
        // The prompt is cancelled first, as the timeout does: terminar's delivery clears dialogo,
        // so after it there would be nothing left to cancel.
        cerrarDialogo()
        // Una promesa abierta se rechaza aqui mismo, antes de que `web` se libere.
        enCurso.get()?.let { terminar(it, false, "error") }
        // Set only after the open request has been answered, so that answer still passes the
        // destruido check in terminar; from here on pedir answers "no" and puede passes false to
        // Huella.
        destruido = true
        principal.removeCallbacksAndMessages(null)
        // WebView applies the removal from the next page load on.
        web.removeJavascriptInterface(NOMBRE)
    }
}
