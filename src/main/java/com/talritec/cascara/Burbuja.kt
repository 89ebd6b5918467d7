package com.talritec.cascara

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView

/**
 * La burbuja flotante de "grabando": muestra el tiempo, un botón de pausa/seguir y otro
 * de parar, y se puede arrastrar por la pantalla para quitarla de en medio. Para pintarse
 * hace falta el permiso de "mostrarse sobre otras apps" (Settings.canDrawOverlays): sin él
 * no se muestra.
 */
class Burbuja(
    private val contexto: Context,
    private val alPausarSeguir: () -> Unit, // pulsaron el botón de pausa de la burbuja
    private val alParar: () -> Unit,
) {
    private val ventanas = contexto.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var vista: View? = null
    private var sitio: WindowManager.LayoutParams? = null
    private var tiempo: TextView? = null
    private var botonPausa: ImageButton? = null

    // Los dp del diseño a píxeles de esta pantalla, para que se vea del mismo tamaño en todas.
    private fun dp(v: Int) = (v * contexto.resources.displayMetrics.density).toInt()

    /** Se pinta arriba a la izquierda, para que se mueva luego con el dedo. Devuelve si pudo. */
    fun mostrar(): Boolean {
        // Calling mostrar again while the bubble is shown adds no second window.
        if (vista != null) return true
        if (!Settings.canDrawOverlays(contexto)) return false

        return try {
            val v = LayoutInflater.from(contexto).inflate(R.layout.burbuja, null)
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, while the bubble still
            // gets touches.
            val sitio = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // On a density-2.0 screen this is 32 px from the left and 240 px from the top.
                x = dp(16)
                y = dp(120)
            }

            val reloj = v.findViewById<TextView>(R.id.burbuja_tiempo)
            val pausa = v.findViewById<ImageButton>(R.id.burbuja_pausa)
            val parar = v.findViewById<ImageButton>(R.id.burbuja_parar)
            pausa.setOnClickListener { alPausarSeguir() }
            parar.setOnClickListener { alParar() }

            // Se agarra de cualquier parte (también del tiempo) para moverla.
            val mover = Arrastre()
            v.setOnTouchListener(mover)
            // Both views share one Arrastre, so their drags share the same start point.
            reloj.setOnTouchListener(mover)

            ventanas.addView(v, sitio)
            // Fields are set only after addView succeeds, so a refused window leaves vista null
            // and mostrar can be retried.
            vista = v
            this.sitio = sitio
            tiempo = reloj
            botonPausa = pausa
            true
        } catch (_: Exception) {
            // Android nos lo ha negado: no se muestra.
            vista = null
            false
        }
    }

    /** Pone el tiempo y el estado (grabando o en pausa) en la burbuja. */
    fun poner(reloj: String, pausado: Boolean) {
        if (vista == null) return
        tiempo?.text = reloj
        val b = botonPausa ?: return
        b.setImageResource(if (pausado) R.drawable.ic_seguir else R.drawable.ic_pausar)
        b.contentDescription = contexto.getString(
            if (pausado) R.string.accion_seguir else R.string.accion_pausar
        )
        // Se atenúa el punto para que se vea que está en pausa.
        vista?.findViewById<View>(R.id.burbuja_punto)?.alpha = if (pausado) 0.35f else 1f
    }

    /** Quita la burbuja de la pantalla, si está puesta. */
    fun quitar() {
        val v = vista ?: return
        // Fields are cleared before removeView, so the bubble counts as gone even if removal
        // throws.
        vista = null
        tiempo = null
        botonPausa = null
        try {
            ventanas.removeView(v)
        } catch (_: Exception) {
            // Si ya no estaba, se ignora.
        }
    }

    /** Mueve la burbuja siguiendo el dedo. */
    private inner class Arrastre : View.OnTouchListener {
        private var x0 = 0
        private var y0 = 0
        private var dedoX = 0f
        private var dedoY = 0f

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            // After quitar clears vista, touches are no longer consumed.
            val sitio = this@Burbuja.sitio ?: return false
            val vista = this@Burbuja.vista ?: return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    x0 = sitio.x; y0 = sitio.y
                    dedoX = e.rawX; dedoY = e.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // The new position is the window's position at touch-down plus the finger's
                    // total travel. For example, with x0 = 48 and the finger moving from 300 to
                    // 350, x becomes 98. Raw screen coordinates are used because the view moves
                    // under the finger.
                    sitio.x = x0 + (e.rawX - dedoX).toInt()
                    sitio.y = y0 + (e.rawY - dedoY).toInt()
                    try { ventanas.updateViewLayout(vista, sitio) } catch (_: Exception) {}
                }
            }
            // The whole gesture, including ACTION_DOWN, is consumed so that the following
            // ACTION_MOVE events arrive.
            return true
        }
    }
}
