/*
 * Exercises the text-to-speech bridge against Robolectric's shadow engine. Two Spanish voices are
 * registered before the activity creates its engine. The test then signals successful init itself
 * and collects, through Pagina.recibe, the scripts the bridge sends to the page. It checks the
 * voice list, the voice, language, rate and pitch applied to the engine, and the start and end
 * events tied to a request id.
 */
package com.talritec.cascara

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VozTest {

    @Test
    fun hablaConLaVozElIdiomaLaVelocidadYElTonoPedidos() {
        val es = Voice("es-local", Locale.forLanguageTag("es-ES"), 400, 200, false, emptySet())
        // Voices are added before Pagina starts the activity, because the engine instance is
        // created there.
        ShadowTextToSpeech.addVoice(Voice("es-red", Locale.forLanguageTag("es-ES"), 400, 200, true, emptySet()))
        ShadowTextToSpeech.addVoice(es)
        val pagina = Pagina()
        val voz = pagina.puente<PuenteVoz>("KreskoVoz")
        val motor = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine's part: it is ready.
        shadowOf(motor).onInitListener.onInit(TextToSpeech.SUCCESS)
        val avisos = pagina.recibe()
        assertEquals("lista", voz.estado())
        assertTrue(avisos.last().contains("""{"tipo":"voces"}"""))
        // The local voice is listed first even though it was registered second.
        assertEquals("""[{"name":"es-local","lang":"es-ES","local":true},{"name":"es-red","lang":"es-ES","local":false}]""",
            voz.voces())

        assertEquals("ok", voz.hablar("""{"id":3,"texto":"hola","voz":"es-local","rate":1.5,"pitch":0.8}"""))
        pagina.recibe()
        assertEquals("hola", shadowOf(motor).lastSpokenText)
        assertEquals(es, shadowOf(motor).currentVoice)
        val ajustes = ReflectionHelpers.getField<Bundle>(motor, "mParams")
        // A rate of 1.5 and a pitch of 0.8 reach the engine's parameter bundle multiplied by 100.
        assertEquals(150, ajustes.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(80, ajustes.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        shadowOf(Looper.getMainLooper()).idle()

        // An underscore locale tag is accepted and applied as the es-AR locale.
        assertEquals("ok", voz.hablar("""{"id":4,"texto":"che","lang":"es_AR"}"""))
        val llegan = pagina.recibe()
        assertEquals(Locale.forLanguageTag("es-AR"), shadowOf(motor).currentLanguage)
        assertTrue(llegan.any { it.contains("""{"tipo":"inicio","id":4}""") })
        assertTrue(llegan.any { it.contains("""{"tipo":"fin","id":4}""") })
        // A request with no text is refused.
        assertEquals("no", voz.hablar("""{"id":5}"""))
    }
}
