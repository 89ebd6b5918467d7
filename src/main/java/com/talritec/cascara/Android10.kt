package com.talritec.cascara

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.projection.MediaProjection

import com.talritec.cascara.puro.Audio

/**
 * Lo que solo existe en Android 10 o más: capturar el audio de las apps y
 * avisar si el sistema nos silencia mientras grabamos.
 */
object Android10 {

    /**
     * Monta un grabador del audio que suena en las otras apps (medios, juegos y
     * usos desconocidos). [proyeccion] es el permiso de captura que dio el
     * usuario y [colchon] el tamaño del búfer en bytes. Devuelve null si no se
     * pudo montar.
     */
    fun grabadorDeApps(proyeccion: MediaProjection, colchon: Int): AudioRecord? {
        return try {
            // "Deja grabarme estas cosas": la canción, el juego y los sonidos de
            // la app, pero no la voz de las llamadas.
            val captura = AudioPlaybackCaptureConfiguration.Builder(proyeccion)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val formato = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(Audio.FRECUENCIA)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            val grabador = AudioRecord.Builder()
                .setAudioFormat(formato)
                .setBufferSizeInBytes(colchon)
                .setAudioPlaybackCaptureConfig(captura)
                .build()
            // A built recorder can still fail to initialize. It is released here so its native
            // resources aren't held by an object that is never returned.
            if (grabador.state == AudioRecord.STATE_INITIALIZED) {
                grabador
            } else {
                grabador.release() // no nos ha dado nada en claro
                null
            }
        } catch (_: Exception) {
            null // permiso caducado o api que se porta rara
        }
    }

    /**
     * Llama a [alSilenciar] cuando el sistema silencia a [micro] mientras graba.
     * Devuelve un recibo que hay que entregar a [dejarDeVigilar] al acabar, o
     * null si no se pudo vigilar.
     */
    fun vigilarSilencio(contexto: Context, micro: AudioRecord, alSilenciar: () -> Unit): Any? {
        return try {
            val vigia = object : AudioManager.AudioRecordingCallback() {
                // Solo se avisa al pasar de no silenciado a silenciado.
                private var avisado = false

                override fun onRecordingConfigChanged(
                    configuraciones: MutableList<AudioRecordingConfiguration>
                ) {
                    // The list passed in is ignored. The silenced state comes from this recorder's
                    // own active configuration, and a null configuration counts as not silenced.
                    val mudo = micro.activeRecordingConfiguration?.isClientSilenced == true
                    if (mudo && !avisado) alSilenciar()
                    // Storing the current state on every change re-arms the warning after an
                    // unsilence, so each new silencing warns once.
                    avisado = mudo
                }
            }
            // Callbacks arrive on the main thread, so alSilenciar runs there.
            micro.registerAudioRecordingCallback(contexto.mainExecutor, vigia)
            vigia
        } catch (_: Exception) {
            null // sin este aviso
        }
    }

    /** Entrega el [vigia] de [vigilarSilencio] para que deje de mirar. */
    fun dejarDeVigilar(micro: AudioRecord, vigia: Any) {
        try {
            // Anything that isn't the callback is ignored without error.
            if (vigia is AudioManager.AudioRecordingCallback) {
                micro.unregisterAudioRecordingCallback(vigia)
            }
        } catch (_: Exception) {
            // se ignora
        }
    }
}
