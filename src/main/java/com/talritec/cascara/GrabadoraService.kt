/*
 * Records microphone audio, app audio or both as numbered PCM chunks, running as a foreground
 * service with a notice and an optional bubble. A start order built by ordenEmpezar reaches
 * onStartCommand, which calls empezar once. empezar validates the Pedido, enters the foreground,
 * opens one or two AudioRecord sources and opens the first chunk. A separate thread in grabar
 * reads, mixes and hands bytes to escribir, which moves on to the next chunk number whenever the
 * current chunk is full. Pause, resume, errors and teardown run on the main thread through
 * enPrincipal, share the Grabacion state with the page side and emit every change as a message.
 */
package com.talritec.cascara

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.talritec.cascara.puro.Audio
import com.talritec.cascara.puro.Mensajes
import com.talritec.cascara.puro.Pedido
import com.talritec.cascara.puro.Trozos

import java.io.IOException
import java.io.OutputStream

/**
 * El servicio que graba: microfono, audio de las apps o ambos mezclados, en PCM16 mono de 16 kHz,
 * partido en trozos numerados del [Grabacion.almacen]. Lo lanza ExtrasDelSabor con
 * [ordenEmpezar]; el aviso y la burbuja traen sus botones de pausa y parar.
 *
 * Los mandos (pausar, seguir, parar, revisarBurbuja) pueden llegar desde el hilo del puente: se
 * suben al principal. La lectura del audio va en su propio hilo.
 */
class GrabadoraService : Service() {

    companion object {
        /** El servicio en marcha, o null. */
        @Volatile var instancia: GrabadoraService? = null
            /**
             * Set in empezar and cleared near the end of parar; only this class writes it.
             */
            private set

        private const val CANAL = "grabacion"
        private const val AVISO = 1
        /**
         * Actions of the notice buttons; onStartCommand checks for them before treating an intent
         * as a start order.
         */
        private const val PAUSAR = "com.talritec.cascara.PAUSAR"
        private const val SEGUIR = "com.talritec.cascara.SEGUIR"
        private const val PARAR = "com.talritec.cascara.PARAR"
        /**
         * Extra keys of the start order, written by ordenEmpezar and read back in empezar.
         */
        private const val FUENTE = "fuente"
        private const val BURBUJA = "burbuja"
        private const val TROZO_SEG = "trozoSeg"
        private const val CODIGO = "codigo"
        private const val DATOS = "datos"

        /** La orden de empezar: el pedido y, para grabar las apps, el resultado de la captura. */
        fun ordenEmpezar(contexto: Context, pedido: Pedido, codigo: Int, datos: Intent?): Intent =
            Intent(contexto, GrabadoraService::class.java)
                .putExtra(FUENTE, pedido.fuente)
                .putExtra(BURBUJA, pedido.burbuja)
                .putExtra(TROZO_SEG, pedido.trozoSeg)
                .putExtra(CODIGO, codigo)
                .putExtra(DATOS, datos)
    }

    private val principal = Handler(Looper.getMainLooper())
    private lateinit var burbuja: Burbuja
    /**
     * Kept when Pedido.validar rejects the extras: microphone only, no bubble, the normal chunk
     * length.
     */
    private var pedido = Pedido(Pedido.MICRO, false, Pedido.TROZO_NORMAL)

    /**
     * True from empezar until parar finishes; ponerAviso uses it to choose between startForeground
     * and a plain notify.
     */
    @Volatile private var marcha = false
    /** Lo marca parar; el hilo de lectura se detiene al verlo. */
    @Volatile private var terminado = false

    private var micro: AudioRecord? = null
    private var apps: AudioRecord? = null
    private var proyeccion: MediaProjection? = null
    /**
     * Holds whatever Android10.vigilarSilencio returned, only to hand it back to
     * Android10.dejarDeVigilar; it stays null below Android 10.
     */
    private var vigia: Any? = null
    private var hilo: Thread? = null

    /** El trozo que se esta escribiendo; se toca bajo este candado. */
    private val escritura = Any()
    /**
     * Null between the close of a chunk and the open of the next, and after the final close.
     */
    private var salida: OutputStream? = null
    /**
     * Bytes in the current chunk, reset by abrirTrozo and compared with the chunk size in
     * escribir.
     */
    private var enTrozo = 0L

    /** Repinta el reloj de la burbuja cada segundo mientras se ve. */
    private val reloj = object : Runnable {
        override fun run() {
            // The time comes from the bytes written, not the wall clock, so paused time does not
            // count: 32000 bytes show 0:01.
            burbuja.poner(Trozos.reloj(Trozos.segundos(Grabacion.bytes)),
                Grabacion.estado == Grabacion.PAUSADO)
            // Reposts itself every second; revisarBurbuja and parar remove it.
            principal.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CANAL, getString(R.string.canal_nombre), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.canal_descripcion) })
        // The bubble's first button toggles pause from the current state and the second stops;
        // both give the bubble as the cause.
        burbuja = Burbuja(this, {
            if (Grabacion.estado == Grabacion.PAUSADO) seguir(Grabacion.MOTIVO_BURBUJA)
            else pausar(Grabacion.MOTIVO_BURBUJA)
        }, { parar(Grabacion.MOTIVO_BURBUJA) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without one of the three actions is a start order, honoured only while nothing
        // has started or stopped; terminado is never reset, so an instance records at most once.
        when (intent?.action) {
            PAUSAR -> pausar(Grabacion.MOTIVO_NOTIFICACION)
            SEGUIR -> seguir(Grabacion.MOTIVO_NOTIFICACION)
            PARAR -> parar(Grabacion.MOTIVO_NOTIFICACION)
            else -> if (!marcha && !terminado) empezar(intent)
        }
        return START_NOT_STICKY
    }

    fun enMarcha() = marcha

    private fun empezar(intent: Intent?) {
        // Missing extras become false and TROZO_NORMAL before validation.
        pedido = Pedido.validar(intent?.getStringExtra(FUENTE), intent?.getBooleanExtra(BURBUJA, false) == true,
            intent?.getIntExtra(TROZO_SEG, Pedido.TROZO_NORMAL) ?: Pedido.TROZO_NORMAL) ?: pedido
        // ponerAviso runs while marcha is still false, so it takes the startForeground branch; it
        // comes before every early return, so parar always has a foreground notice to remove.
        ponerAviso()
        instancia = this
        marcha = true
        Grabacion.lanzando = false
        // A stop that came before the service started is carried out here as a user stop, before
        // any recorder is opened.
        if (Grabacion.pararAlArrancar) { parar(Grabacion.MOTIVO_USUARIO); return }

        // At least a tenth of a second of audio, which at 16 kHz mono PCM16 is 3200 bytes, or the
        // platform minimum if that is larger.
        val colchon = maxOf(Audio.BYTES_POR_SEGUNDO / 10, AudioRecord.getMinBufferSize(Audio.FRECUENCIA,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
        try {
            if (pedido.conMicro) {
                val m = AudioRecord(MediaRecorder.AudioSource.MIC, Audio.FRECUENCIA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, colchon)
                micro = m
                // The recorder is stored even when it failed to initialise, so parar releases it.
                if (m.state != AudioRecord.STATE_INITIALIZED) {
                    fallar("micro-no-arranca", R.string.error_micro_no_arranca, Grabacion.MOTIVO_ERROR)
                    return
                }
            }
            if (pedido.conApps) {
                val gestor = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // Missing result extras become code 0 and an empty Intent; a null projection
                // leaves apps null and ends in the error below.
                val p = gestor.getMediaProjection(intent?.getIntExtra(CODIGO, 0) ?: 0,
                    intent?.getParcelableExtra(DATOS) ?: Intent())
                proyeccion = p
                // If the system ends the projection, the recording stops with a system cause; the
                // callback runs on the main handler.
                p?.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() = fallar("apps-cortadas", R.string.error_apps_cortadas,
                        Grabacion.MOTIVO_SISTEMA)
                }, principal)
                apps = p?.let { Android10.grabadorDeApps(it, colchon) }
                if (apps == null) {
                    fallar("otro", R.string.error_otro, Grabacion.MOTIVO_ERROR)
                    return
                }
            }
            micro?.let { m ->
                m.startRecording()
                // startRecording can return without recording; the state check turns that into the
                // micro-ocupado error.
                if (m.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    fallar("micro-ocupado", R.string.error_micro_ocupado, Grabacion.MOTIVO_ERROR)
                    return
                }
                // The callback only emits micro-cortado to the page; it does not call parar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) vigia = Android10.vigilarSilencio(this, m) {
                    Grabacion.emitir(Mensajes.error("micro-cortado", getString(R.string.error_micro_cortado)))
                }
            }
            apps?.startRecording()

            Grabacion.fuente = pedido.fuente
            // The first number comes from the store; escribir adds one for each new chunk.
            Grabacion.n = Grabacion.almacen(this).siguienteN()
            Grabacion.bytes = 0
            abrirTrozo()
        } catch (e: IOException) {
            fallar("disco", R.string.error_disco, Grabacion.MOTIVO_ERROR)
            return
        } catch (e: Exception) {
            fallar("otro", R.string.error_otro, Grabacion.MOTIVO_ERROR)
            return
        }
        Grabacion.estado = Grabacion.GRABANDO
        Grabacion.emitir(Mensajes.estado(Grabacion.GRABANDO, Grabacion.MOTIVO_USUARIO))
        // colchon is in bytes and the thread reads 16-bit samples: 3200 bytes give 1600 samples.
        hilo = Thread({ grabar(colchon / 2) }, "grabadora").apply { start() }
        revisarBurbuja()
    }

    /** El hilo de lectura: del grabador al trozo, hasta que se para. */
    private fun grabar(muestras: Int) {
        val voz = ShortArray(muestras)
        val musica = ShortArray(muestras)
        val bytes = ByteArray(muestras * 2)
        try {
            while (!terminado) {
                val m = micro
                // With the microphone its blocking reads set the pace; with apps only, the app
                // recorder is read blocking instead.
                val leidos = if (m != null) m.read(voz, 0, muestras) else apps!!.read(voz, 0, muestras)
                // parar can stop the recorders while a read is pending; this check keeps that last
                // read from being written.
                if (terminado) break
                // A negative count is an AudioRecord error code; the error reported depends on
                // which source was being read.
                if (leidos < 0) {
                    if (m != null) fallar("otro", R.string.error_otro, Grabacion.MOTIVO_ERROR)
                    else fallar("apps-cortadas", R.string.error_apps_cortadas, Grabacion.MOTIVO_SISTEMA)
                    return
                }
                // Con ambas, la musica de las apps va debajo de la voz, con lo que haya llegado.
                val a = apps
                if (m != null && a != null && leidos > 0) {
                    // Takes at most leidos samples of the app audio already buffered, without
                    // waiting; mezclar gets both counts.
                    val deApps = a.read(musica, 0, leidos, AudioRecord.READ_NON_BLOCKING)
                    if (deApps > 0) Audio.mezclar(voz, musica, leidos, deApps)
                }
                // Reads go on while paused, but nothing is sent or written.
                if (leidos == 0 || Grabacion.estado != Grabacion.GRABANDO) continue
                // The peak of the mixed buffer: samples of 16384 give a level of 0.500.
                Grabacion.emitir(Mensajes.nivel(Audio.pico(voz, leidos)))
                escribir(bytes, Audio.aBytes(voz, leidos, bytes))
            }
        } catch (e: IOException) {
            fallar("disco", R.string.error_disco, Grabacion.MOTIVO_ERROR)
        } catch (e: Exception) {
            fallar("otro", R.string.error_otro, Grabacion.MOTIVO_ERROR)
        }
    }

    /** Escribe [cuantos] bytes; el trozo lleno se cierra y lo que sobra va al siguiente. */
    @Throws(IOException::class)
    private fun escribir(bytes: ByteArray, cuantos: Int) = synchronized(escritura) {
        // Five seconds give 160000 bytes at 32000 bytes per second.
        val tope = Trozos.bytesPorTrozo(pedido.trozoSeg)
        var desde = 0
        while (desde < cuantos) {
            // Null only after parar closed the final chunk; the rest of the buffer is then
            // dropped.
            val s = salida ?: return
            // A full chunk is closed as not final and the next number opened; if opening throws,
            // the IOException reaches grabar and stops the recording with a disk error.
            if (enTrozo >= tope) {
                cerrarTrozo(false)
                Grabacion.n += 1
                abrirTrozo()
                continue
            }
            // With 5 s chunks, 60 buffers of 3200 bytes fill chunk 0 at exactly 160000 bytes after
            // 50 buffers, and the last 32000 go to chunk 1.
            val cabe = Trozos.cuantoCabe(enTrozo, tope, cuantos - desde)
            s.write(bytes, desde, cabe)
            desde += cabe
            enTrozo += cabe
            // Counts the whole recording across chunks; the clock and the reported seconds come
            // from it.
            Grabacion.bytes += cabe
        }
    }

    @Throws(IOException::class)
    private fun abrirTrozo() = synchronized(escritura) {
        salida = Grabacion.almacen(this).abrir(Grabacion.n)
        enTrozo = 0
    }

    /** Cierra el trozo en curso, si lo hay, y se lo anuncia a la pagina. */
    @Throws(IOException::class)
    private fun cerrarTrozo(final: Boolean) = synchronized(escritura) {
        // salida is cleared before the close, so a second call does nothing and escribir never
        // sees a closed stream.
        val s = salida ?: return
        salida = null
        s.close()
        // The store gives the chunk's number and seconds: a final chunk of 32000 bytes is
        // announced as one second.
        val t = Grabacion.almacen(this).cerrar(Grabacion.n, final)
        Grabacion.emitir(Mensajes.trozo(t.n, t.seg, final))
    }

    fun pausar(motivo: String) = cambiar(Grabacion.GRABANDO, Grabacion.PAUSADO, motivo)

    fun seguir(motivo: String) = cambiar(Grabacion.PAUSADO, Grabacion.GRABANDO, motivo)

    /** De grabando a pausado o al reves; el aviso y la burbuja lo muestran. */
    private fun cambiar(de: String, a: String, motivo: String) = enPrincipal {
        // A duplicate pause, or a resume while recording, changes nothing and sends no message.
        if (Grabacion.estado != de) return@enPrincipal
        Grabacion.estado = a
        Grabacion.emitir(Mensajes.estado(a, motivo))
        ponerAviso()
        revisarBurbuja()
    }

    fun parar(motivo: String) = enPrincipal {
        // Only the first call acts; later ones, including the one from onDestroy, return at once.
        if (terminado) return@enPrincipal
        terminado = true
        try { micro?.stop() } catch (_: Exception) {}
        try { apps?.stop() } catch (_: Exception) {}
        // Waits up to 2 s for the reading thread before the final close; the shared lock keeps a
        // late write from running during the close.
        hilo?.join(2000)
        try {
            // The chunk open at the end is announced as final; a disk error here is reported, but
            // the teardown goes on.
            cerrarTrozo(true)
        } catch (e: IOException) {
            Grabacion.emitir(Mensajes.error("disco", getString(R.string.error_disco)))
        }
        micro?.let { m -> vigia?.let { Android10.dejarDeVigilar(m, it) } }
        micro?.release()
        apps?.release()
        try { proyeccion?.stop() } catch (_: Exception) {}
        marcha = false
        principal.removeCallbacks(reloj)
        burbuja.quitar()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        instancia = null
        // Clears the busy state that a second empezar and the back button check.
        Grabacion.liberar()
        // The stopped state is the last message of a recording, after the final chunk and any
        // error.
        Grabacion.emitir(Mensajes.estado(Grabacion.PARADO, motivo))
    }

    /** La burbuja se ve si el pedido la quiso y la app no esta en pantalla. */
    fun revisarBurbuja() = enPrincipal {
        // Removed first so only one clock loop is ever pending, whichever branch follows.
        principal.removeCallbacks(reloj)
        // When mostrar returns false, the bubble is removed as if it were not wanted.
        if (marcha && pedido.burbuja && !Grabacion.appALaVista && burbuja.mostrar()) {
            reloj.run()
        } else {
            burbuja.quitar()
        }
    }

    override fun onDestroy() {
        // Si el sistema se lleva el servicio, la grabacion se cierra como cualquier otra.
        parar(Grabacion.MOTIVO_SISTEMA)
        super.onDestroy()
    }

    /** Un error: se le dice a la pagina y la grabacion para. */
    private fun fallar(codigo: String, texto: Int, motivo: String) = enPrincipal {
        // Only the first error reaches the page; errors raised during teardown, such as the
        // projection's onStop, find terminado already set.
        if (terminado) return@enPrincipal
        Grabacion.emitir(Mensajes.error(codigo, getString(texto)))
        parar(motivo)
    }

    private fun enPrincipal(accion: () -> Unit) {
        // On the main thread the action runs at once; from any other thread it is posted to the
        // main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) accion() else principal.post(accion)
    }

    /** Pone (o renueva) el aviso de primer plano, con los botones segun el estado. */
    private fun ponerAviso() {
        val pausado = Grabacion.estado == Grabacion.PAUSADO
        val aviso = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_grabando)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (pausado) R.string.aviso_pausado else R.string.aviso_grabando))
            .setOngoing(true)
            .addAction(if (pausado) R.drawable.ic_seguir else R.drawable.ic_pausar,
                getString(if (pausado) R.string.accion_seguir else R.string.accion_pausar),
                orden(if (pausado) SEGUIR else PAUSAR))
            .addAction(R.drawable.ic_parar, getString(R.string.accion_parar), orden(PARAR))
            .build()
        // Once running, the same id is renewed with notify; a SecurityException from notify leaves
        // the old notice.
        if (marcha) {
            try { NotificationManagerCompat.from(this).notify(AVISO, aviso) } catch (_: SecurityException) {}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the foreground types follow the sources the pedido records.
            var tipos = 0
            if (pedido.conMicro) tipos = tipos or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (pedido.conApps) tipos = tipos or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            startForeground(AVISO, aviso, tipos)
        } else {
            startForeground(AVISO, aviso)
        }
    }

    /**
     * The request code comes from the action's hash, so the three actions get separate
     * PendingIntents.
     */
    private fun orden(accion: String): PendingIntent = PendingIntent.getService(this, accion.hashCode(),
        Intent(this, GrabadoraService::class.java).setAction(accion), PendingIntent.FLAG_IMMUTABLE)
}
