/*
 * Robolectric tests of downloads through the KreskoDescargas receiver. Blob downloads are pulled
 * from the page in base64 pieces under a one-use ficha and saved to MediaStore Downloads, while a
 * failure discards what arrived and shows one toast. HTTPS downloads go to the DownloadManager,
 * with cookies only for the app's domain, and other schemes fail.
 */
package com.talritec.cascara

import android.app.DownloadManager
import android.content.Context
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DescargasTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pagina: Pagina
    private lateinit var descargas: Descargas.Receptor

    @Before
    fun antes() {
        pagina = Pagina()
        descargas = pagina.puente("KreskoDescargas")
    }

    /** The WebView hands a download to the app. */
    private fun bajar(url: String, mime: String = "application/pdf") =
        shadowOf(pagina.web).downloadListener.onDownloadStart(url, "Navegador", "", mime, 10)

    /** A blob download: the page is asked for it with a fresh ficha, which this returns. */
    private fun fichaDeBlob(): String {
        bajar("blob:https://${BuildConfig.DOMINIO}/1")
        // The ficha is the 36-character id quoted as the last argument of the last JavaScript call
        // made on the page.
        return Regex("\"([0-9a-f-]{36})\"\\);$").find(shadowOf(pagina.web).lastEvaluatedJavascript)!!.groupValues[1]
    }

    /**
     * NO_WRAP keeps each piece on one line, with no line breaks.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun unBlobEnTrozosQuedaEnDescargasConSuNombre() {
        // Without this mapping the name could not get its extension: "informe" with
        // application/pdf becomes "informe.pdf".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val guardado = ByteArrayOutputStream()
        // The stream is registered at id 1 of Downloads, where the single insert is expected to
        // land.
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), guardado)
        val ficha = fichaDeBlob()
        assertEquals("ok", descargas.abrir(ficha, "informe", "application/pdf; q=1"))
        assertEquals("ok", descargas.trozo(ficha, b64("hola ")))
        assertEquals("ok", descargas.trozo(ficha, b64("mundo")))
        assertEquals("ok", descargas.cerrar(ficha))
        assertEquals("hola mundo", guardado.toString())
        val fila = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("informe.pdf", fila.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // The parameter after the semicolon is dropped from the stored MIME type.
        assertEquals("application/pdf", fila.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals(app.getString(R.string.descarga_guardada, "informe.pdf"), ShadowToast.getTextOfLatestToast())
        // A closed ficha is spent, so a second close is refused.
        assertEquals("no", descargas.cerrar(ficha))
    }

    @Test
    fun unFalloTiraLoRecibidoYAvisaUnaVez() {
        // An unknown ficha is refused.
        assertEquals("no", descargas.abrir("inventada", "x", ""))
        val ficha = fichaDeBlob()
        descargas.abrir(ficha, "x", "")
        descargas.trozo(ficha, b64("algo"))
        assertEquals("ok", descargas.fallo(ficha))
        // A repeated failure is accepted, but the toast count stays at one.
        assertEquals("ok", descargas.fallo(ficha))
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.descarga_fallo), ShadowToast.getTextOfLatestToast())
        // After a failure the ficha takes no more pieces.
        assertEquals("no", descargas.trozo(ficha, b64("mas")))
    }

    @Test
    fun httpsVaAlGestorConLaCookieSoloDeDentroYOtrosEsquemasFallan() {
        val casa = "https://${BuildConfig.DOMINIO}/a.pdf"
        val otra = "https://otra.example/a.pdf"
        CookieManager.getInstance().setCookie(casa, "sesion=1")
        CookieManager.getInstance().setCookie(otra, "sesion=2")
        bajar(casa)
        bajar(otra)
        val gestor = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(2, gestor.requestCount)
        // The ids go on from earlier tests: the last one given is the outside download.
        val ultimo = ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")
        fun cookie(id: Long) = shadowOf(gestor.getRequest(id)).requestHeaders.filter { it.first == "Cookie" }
        assertEquals(listOf("sesion=1"), cookie(ultimo - 1).map { it.second })
        assertTrue(cookie(ultimo).isEmpty())
        assertEquals(app.getString(R.string.descarga_empezo), ShadowToast.getTextOfLatestToast())

        // An FTP URL is not queued, so the count stays at 2, and the failure toast is shown.
        bajar("ftp://${BuildConfig.DOMINIO}/a.pdf")
        assertEquals(2, gestor.requestCount)
        assertEquals(app.getString(R.string.descarga_fallo), ShadowToast.getTextOfLatestToast())
    }
}
