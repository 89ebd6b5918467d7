/*
 * Checks the haptic bridge. Each reason string plays a timed series of predefined vibration
 * effects on the main looper, and a tick repeated too soon after another is dropped while still
 * answering ok. What played is read from the shadow vibrator's static list of recorded segments.
 */
package com.talritec.cascara

import android.os.Looper
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TactoTest {

    @Test
    fun cadaMotivoJuegaSusPasosYLosTicSeguidosSeDescartan() {
        val tacto = Pagina().puente<PuenteTacto>("KreskoTacto")
        // What the vibrator played last (API 35 records it as prebaked segments).
        val segmentos = ReflectionHelpers.getStaticField<MutableList<*>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        // Effect id of the newest recorded segment; it throws if nothing was recorded.
        fun efecto() = (segmentos.last() as PrebakedSegment).effectId
        fun pasado(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        assertEquals("si", tacto.puede())

        assertEquals("ok", tacto.tocar("meta"))
        assertEquals(VibrationEffect.EFFECT_TICK, efecto())
        // The later steps of meta are posted with delays, so advancing the looper by these amounts
        // plays them in turn.
        pasado(140)
        assertEquals(VibrationEffect.EFFECT_CLICK, efecto())
        pasado(190)
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, efecto())

        // Tick spacing is checked against real elapsed time, so the test sleeps here and does not
        // advance the looper.
        Thread.sleep(30)
        tacto.tocar("tic")
        assertEquals(VibrationEffect.EFFECT_TICK, efecto())
        segmentos.clear()
        // A tick straight after another still answers ok, but nothing reaches the vibrator.
        assertEquals("ok", tacto.tocar("tic"))
        assertTrue(segmentos.isEmpty())
        Thread.sleep(30)
        tacto.tocar("tic")
        assertEquals(VibrationEffect.EFFECT_TICK, efecto())
    }
}
