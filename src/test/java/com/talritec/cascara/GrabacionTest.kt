/*
 * Robolectric tests that drive recordings through the KreskoNativo bridge. A fake microphone queue
 * feeds ShadowAudioRecord, and hablar waits until the reading thread has taken every buffer.
 * arrancar builds GrabadoraService from the intent the bridge started. The tests cover chunk
 * rollover and final chunks, pause and bubble, stopping before start or during the permission
 * request, the overlay permission, serving chunks through request interception, and a disk
 * failure.
 */
package com.talritec.cascara

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GrabacionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks Grabacion for the store again.
     */
    private val alm get() = Grabacion.almacen(app)

    /** The microphone: each buffer the test puts here is read once, as 1600 samples. */
    private val micro = LinkedBlockingQueue<ShortArray>()
    /** Reads that found nothing: one after the queue empties means the last buffer was handled. */
    @Volatile private var vacias = 0

    private lateinit var pagina: Pagina
    private lateinit var puente: Puente

    @Before
    fun antes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // Each queued buffer is copied whole; a poll that times out returns 0 samples and counts
        // an empty read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, desde: Int, cuantas: Int, bloquea: Boolean): Int {
                val toma = micro.poll(10, TimeUnit.MILLISECONDS) ?: return 0.also { vacias++ }
                toma.copyInto(a, desde)
                return toma.size
            }
        })
        // The store and the seal are per process: what an earlier test left goes.
        alm.rescatar()
        alm.pendientes().forEach { alm.borrar(it.n) }
        Grabacion.liberar()
        pagina = Pagina()
        puente = pagina.puente("KreskoNativo")
    }

    @After
    fun despues() {
        // Stops any recording still running and drains its messages, so the next test starts idle.
        GrabadoraService.instancia?.parar(Grabacion.MOTIVO_USUARIO)
        pagina.recibe()
    }

    private fun arrancar(json: String = """{"fuente":"micro","trozoSeg":5,"burbuja":true}"""): GrabadoraService {
        assertEquals("ok", puente.empezar(json))
        pagina.recibe()
        val orden = shadowOf(app).nextStartedService
        // create and startCommand run onStartCommand on the main thread, as Android would for this
        // intent.
        return Robolectric.buildService(GrabadoraService::class.java, orden).create().startCommand(0, 1).get()
    }

    /** Hands [tomas] buffers of [valor] to the microphone and waits until the service took them all. */
    private fun hablar(tomas: Int, valor: Short = 16384) {
        repeat(tomas) { micro.put(ShortArray(1600) { valor }) }
        val hasta = System.currentTimeMillis() + 2000
        while (micro.isNotEmpty() && System.currentTimeMillis() < hasta) Thread.sleep(2)
        val v = vacias
        // One more empty read after the queue is empty means the reading thread came back after
        // the last buffer; both waits give up after 2 s.
        while (vacias <= v && System.currentTimeMillis() < hasta) Thread.sleep(2)
    }

    /** The bubbles on screen. */
    private fun ventanas() = (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        as ShadowWindowManagerImpl).views.filter { it.findViewById<View>(R.id.burbuja_tiempo) != null }

    @Test
    fun grabaDesdeElPuenteEnTrozosNumeradosHastaParar() {
        val serv = arrancar()
        assertTrue(shadowOf(pagina.web).lastEvaluatedJavascript
            .contains("""{"tipo":"estado","estado":"grabando","motivo":"usuario"}"""))
        // A second start while recording is refused as busy.
        assertEquals("ocupado", puente.empezar("""{"fuente":"micro"}"""))
        assertTrue(serv.enMarcha())
        // 60 buffers of 3200 bytes: chunk 0 fills at 160000 bytes (5 s), the rest goes to chunk 1.
        hablar(60)
        val llegan = pagina.recibe()
        assertTrue(llegan.any { it.contains("""{"tipo":"nivel","pico":0.500}""") })
        assertTrue(llegan.any { it.contains("""{"tipo":"trozo","n":0,"seg":5,"final":false}""") })
        assertEquals(160000L, alm.archivo(0)!!.length())
        // Six seconds in all: 60 buffers of 3200 bytes make 192000 bytes, at 32000 per second.
        assertEquals("""{"estado":"grabando","fuente":"micro","n":1,"seg":6}""", puente.estado())

        puente.parar()
        val fin = pagina.recibe()
        assertTrue(fin.any { it.contains("""{"tipo":"trozo","n":1,"seg":1,"final":true}""") })
        assertTrue(fin.last().contains("""{"tipo":"estado","estado":"parado","motivo":"usuario"}"""))
        // Chunk 1 keeps the 10 buffers beyond the first 50.
        assertEquals(32000L, alm.archivo(1)!!.length())
        assertFalse(Grabacion.ocupada.get())
        assertNull(GrabadoraService.instancia)
        assertEquals("""[{"n":0,"seg":5,"final":false},{"n":1,"seg":1,"final":true}]""", puente.pendientes())
    }

    @Test
    fun enPausaNoSeEscribeYLaBurbujaSaleConLaAppFuera() {
        val serv = arrancar()
        // No bubble while the app is on screen; pausing the activity brings one up.
        assertTrue(ventanas().isEmpty())
        pagina.control.pause()
        assertEquals(1, ventanas().size)

        puente.pausar()
        hablar(10)
        // Ten buffers while paused write nothing.
        assertEquals(0L, Grabacion.bytes)
        // The bubble's pause button resumes.
        ventanas()[0].findViewById<View>(R.id.burbuja_pausa).performClick()
        hablar(10)
        // Ten buffers after resuming write 32000 bytes, or one second.
        assertEquals(32000L, Grabacion.bytes)
        val llegan = pagina.recibe()
        assertTrue(llegan.any { it.contains(""""estado":"pausado","motivo":"usuario"""") })
        assertTrue(llegan.any { it.contains(""""estado":"grabando","motivo":"burbuja"""") })
        // Advancing the main looper one second lets the clock repaint from the bytes written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("0:01", ventanas()[0].findViewById<TextView>(R.id.burbuja_tiempo).text.toString())

        pagina.control.resume()
        assertTrue(ventanas().isEmpty())
        // The notification's stop action comes back to the service.
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Replays the intent behind the notice's last action, the stop button.
        serv.onStartCommand(shadowOf(aviso.actions.last().actionIntent).savedIntent, 0, 2)
        assertTrue(pagina.recibe().last().contains(""""estado":"parado","motivo":"notificacion""""))
    }

    @Test
    fun pararAntesDeQueElServicioArranqueLoParaAlArrancar() {
        assertEquals("ok", puente.empezar("""{"fuente":"micro"}"""))
        pagina.recibe()
        puente.parar()
        pagina.recibe()
        // The stop came before the service existed, so it is kept for the start.
        assertTrue(Grabacion.pararAlArrancar)
        Robolectric.buildService(GrabadoraService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(shadowOf(pagina.web).lastEvaluatedJavascript.contains(""""estado":"parado","motivo":"usuario""""))
        assertFalse(Grabacion.ocupada.get())
        assertNull(GrabadoraService.instancia)
    }

    @Test
    fun sinPermisoDeBurbujaSeAvisaSiempreYLosAjustesSeAbrenUnaVez() {
        // Without overlay permission, each start reports permiso-burbuja, but the settings screen
        // is opened only once over two starts.
        ShadowSettings.setCanDrawOverlays(false)
        repeat(2) {
            assertEquals("ok", puente.empezar("""{"fuente":"micro","burbuja":true}"""))
            assertTrue(pagina.recibe().any { it.contains(""""codigo":"permiso-burbuja"""") })
            Robolectric.buildService(GrabadoraService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            puente.parar()
        }
        val ajustes = shadowOf(pagina.control.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.action)
        assertNull(shadowOf(pagina.control.get()).nextStartedActivity)
    }

    @Test
    fun losTrozosSeSirvenALaPaginaYSeBorranAlRecibirse() {
        arrancar()
        // 51 buffers make 163200 bytes: chunk 0 holds 160000 and chunk 1 3200, which counts as 0
        // seconds.
        hablar(51)
        puente.parar()
        pagina.recibe()
        val cliente = shadowOf(pagina.web).webViewClient
        fun pedir(ruta: String) = cliente.shouldInterceptRequest(pagina.web, object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://${BuildConfig.DOMINIO}$ruta")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val trozo = pedir("/__nativo/trozo/0")!!
        assertEquals(200, trozo.statusCode)
        assertEquals(160000, trozo.data.readBytes().size)
        // A chunk number with no file gives 404; a path outside the chunk route is not intercepted
        // at all.
        assertEquals(404, pedir("/__nativo/trozo/7")!!.statusCode)
        assertNull(pedir("/otra/cosa"))

        // Acknowledging a chunk deletes it, so it is no longer served.
        puente.recibido("0")
        assertEquals(404, pedir("/__nativo/trozo/0")!!.statusCode)
        // A part left half-written is rescued as final while nothing records.
        alm.abrir(5).use { it.write(ByteArray(32000)) }
        assertEquals("""[{"n":1,"seg":0,"final":true},{"n":5,"seg":1,"final":true}]""", puente.pendientes())
    }

    @Test
    fun pararMientrasSePidenLosPermisosCancelaElArranque() {
        // With the microphone permission denied, the start waits on the permission request, and a
        // stop then cancels it before any service is started.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("ok", puente.empezar("""{"fuente":"micro"}"""))
        pagina.recibe()
        puente.parar()
        assertTrue(pagina.recibe().last().contains(""""estado":"parado","motivo":"usuario""""))
        assertFalse(Grabacion.ocupada.get())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun unAlmacenQueNoSeEscribeParaConErrorDeDisco() {
        val serv = arrancar()
        // 51 buffers leave chunk 1 open with 3200 bytes.
        hablar(51)
        // The chunk folder becomes a file: the next chunk cannot be opened.
        val carpeta = alm.archivo(0)!!.parentFile!!
        carpeta.listFiles()!!.forEach { it.delete() }
        carpeta.delete()
        carpeta.writeText("")
        // 50 more buffers add 160000 bytes; chunk 1 fills after 156800, and opening chunk 2 fails.
        hablar(50)
        val llegan = pagina.recibe()
        assertTrue(llegan.any { it.contains(""""codigo":"disco"""") })
        assertTrue(llegan.last().contains(""""estado":"parado","motivo":"error""""))
        assertFalse(serv.enMarcha())
        assertFalse(Grabacion.ocupada.get())
        // Removes the file that took the folder's place.
        carpeta.delete()
    }
}
