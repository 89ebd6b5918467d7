/*
 * Handles downloads started in the WebView and sends each one down a path chosen by its scheme.
 * For a blob: URL, the blob is registered under a random token and a page script fetches it. The
 * script streams base64 chunks through the Receptor bridge (abrir, then trozo repeatedly, then
 * cerrar, or fallo) into a cache file, and publicar copies that file to Downloads. An https link
 * is handed to DownloadManager. A second script records the <a download> names of blob URLs; it is
 * added at document start when supported, otherwise by alTerminarPagina, so conectar must run
 * before pages load.
 */
package com.talritec.cascara

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.talritec.cascara.puro.Direcciones
import com.talritec.cascara.puro.Mensajes

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Descargas pedidas desde la web.
 *
 * Hay dos caminos:
 *
 * 1. Bajadas por blob:. DownloadManager no las lee, así que la página las
 *    pasa en base64 por el puente y el resultado se guarda en Descargas.
 * 2. Bajadas directas por https, por DownloadManager, con aviso de que
 *    empezó. Si el enlace es de dentro, la cookie de sesión va encima.
 */
class Descargas(private val actividad: AppCompatActivity, private val web: WebView) {

    /** Una bajada a medio camino entre blob y Descargas. */
    private class Bajada(val mimeAvisado: String) {
        /**
         * Open only between abrir and cerrar or soltar; a non-null value also makes a second abrir
         * for the same token fail.
         */
        var salida: OutputStream? = null
        var temporal: File? = null
        /**
         * Filled from the name the page script recorded for the blob URL, which may be empty.
         */
        var nombre = ""
        var mime = ""
        /**
         * Running total of decoded bytes, checked against TOPE_BYTES before each write.
         */
        var bytes = 0L
    }

    /**
     * Keyed by the token from pedirALaPagina and emptied by soltar; bridge calls arrive off the UI
     * thread, hence the concurrent map.
     */
    private val bajadas = ConcurrentHashMap<String, Bajada>()
    /**
     * Tells alTerminarPagina whether the name script still has to be injected by hand.
     */
    private var guionPuesto = false

    /** Puente para el paso del blob. */
    inner class Receptor {
        /** Empieza una bajada en un temporal de la caché. */
        @JavascriptInterface
        fun abrir(ficha: String?, nombre: String?, mime: String?): String {
            // A null or unknown token answers "no", which makes the page script stop without
            // sending chunks.
            val b = bajadas[ficha ?: return "no"] ?: return "no"
            if (b.salida != null) return "no"
            return try {
                // The temp file is named after the token, so concurrent blob downloads never share
                // a file.
                val carpeta = File(actividad.cacheDir, "descargas").apply { mkdirs() }
                val archivo = File(carpeta, "$ficha.tmp")
                b.temporal = archivo
                b.salida = archivo.outputStream()
                b.nombre = nombre.orEmpty()
                b.mime = mime.orEmpty()
                "ok"
            } catch (e: Exception) { fallo(ficha); "no" }
        }

        /** Un trozo en base64. */
        @JavascriptInterface
        fun trozo(ficha: String?, base64: String?): String {
            val b = bajadas[ficha ?: return "no"] ?: return "no"
            val salida = b.salida ?: return "no"
            return try {
                // The script strips the data-URL prefix up to the comma, so only base64 arrives;
                // malformed input throws and ends in fallo.
                val bytes = Base64.decode(base64.orEmpty(), Base64.DEFAULT)
                // Checked before writing, so the file never grows past the cap; the exception
                // routes to fallo, which deletes what was written.
                if (b.bytes + bytes.size > TOPE_BYTES) throw IOException("demasiado grande")
                salida.write(bytes)
                b.bytes += bytes.size
                "ok"
            } catch (e: Exception) { fallo(ficha); "no" }
        }

        /** Se acabó: se cierra, se publica y se dice dónde quedó. */
        @JavascriptInterface
        fun cerrar(ficha: String?): String {
            // A null token becomes "" and then fails the lookup below.
            val id = ficha ?: ""
            val b = bajadas[id] ?: return "no"
            return try {
                // Closing before publicar flushes every byte to the temp file before it is copied.
                b.salida?.close()
                b.salida = null
                val donde = publicar(b)
                // Runs only after a successful publish; if publicar throws, the catch calls fallo,
                // which also removes the entry and the temp file.
                soltar(id)
                avisar(donde)
                "ok"
            } catch (e: Exception) { fallo(ficha); "no" }
        }

        /** La bajada falló: se tira lo recogido y se avisa. */
        @JavascriptInterface
        fun fallo(id: String?): String {
            val ficha = id.orEmpty()
            // Only an entry that still exists triggers the toast, so a repeated fallo, or one
            // after soltar, stays silent; the page always gets "ok".
            if (bajadas.containsKey(ficha)) {
                soltar(ficha)
                avisar(actividad.getString(R.string.descarga_fallo))
            }
            return "ok"
        }
    }

    /** Camino 1: la página entrega el blob en trozos. */
    private fun pedirALaPagina(url: String, mime: String) {
        val ficha = UUID.randomUUID().toString()
        // The entry must exist before the script runs, because its first bridge call, abrir, looks
        // the token up.
        bajadas[ficha] = Bajada(mime)
        // `u` y `ficha` llegan como argumentos, citados por Mensajes.texto.
        web.evaluateJavascript("($GUION_PASAR)(${Mensajes.texto(url)},${Mensajes.texto(ficha)});", null)
    }

    /** Camino 2: enlace https, se lo pedimos al gestor. */
    private fun bajarDeInternet(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
    ) {
        try {
            // The name is guessed from the URL, Content-Disposition and MIME type, then passed
            // through Direcciones.nombreSeguro.
            val nombre = Direcciones.nombreSeguro(
                URLUtil.guessFileName(url, contentDisposition, mimetype),
            )
            val pedido = DownloadManager.Request(Uri.parse(url)).apply {
                if (!mimetype.isNullOrBlank()) setMimeType(mimetype)
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                if (Direcciones.esDeDentro(url)) {
                    // DownloadManager does not use the WebView's cookie store, so the cookie is
                    // copied by hand, and only for links that esDeDentro accepts.
                    CookieManager.getInstance().getCookie(url)?.let { galleta ->
                        if (galleta.isNotBlank()) addRequestHeader("Cookie", galleta)
                    }
                }
                setTitle(nombre)
                // The toast below only says the download started; completion is shown by this
                // system notification.
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                // From Android 10 the file goes to the public Downloads folder; on older versions
                // it goes to the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre)
                } else {
                    setDestinationInExternalFilesDir(
                        actividad, Environment.DIRECTORY_DOWNLOADS, nombre,
                    )
                }
            }
            val gestor = actividad.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            gestor.enqueue(pedido)
            avisar(actividad.getString(R.string.descarga_empezo))
        } catch (e: Exception) {
            // Any failure building or enqueuing the request, such as an unparsable URI, ends here
            // with the failure toast.
            avisar(actividad.getString(R.string.descarga_fallo))
        }
    }

    /** Guarda el temporal en Descargas (MediaStore) o, antes de Android 10, en la carpeta de la app. */
    private fun publicar(b: Bajada): String {
        // Null if abrir never created the file.
        val origen = b.temporal ?: throw IOException("sin archivo")
        val nombre = Direcciones.nombreSeguro(b.nombre)
        // The bridge MIME type comes first, then the one from the download listener, then a
        // generic fallback; "text/csv; charset=utf-8" becomes "text/csv".
        val mime = b.mime.substringBefore(';').trim().ifEmpty {
            b.mimeAvisado.substringBefore(';').trim()
        }.ifEmpty { "application/octet-stream" }
        // An extension is added only when the name has no dot: "informe" with "application/pdf"
        // becomes "informe.pdf".
        val final = if (!nombre.contains('.')) {
            val ext = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime)
            if (ext.isNullOrEmpty()) nombre else "$nombre.$ext"
        } else nombre

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = actividad.contentResolver
            val datos = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, final)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                // The entry stays pending, hidden from other apps, until the copy finishes and the
                // update below clears the flag.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val destino = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, datos,
            ) ?: throw IOException("sin destino")
            try {
                resolver.openOutputStream(destino)?.use { salida ->
                    origen.inputStream().use { it.copyTo(salida) }
                } ?: throw IOException("sin salida")
                val listo = ContentValues().apply {
                    put(MediaStore.Downloads.IS_PENDING, 0)
                }
                resolver.update(destino, listo, null, null)
            } catch (e: Exception) {
                // Removes the half-written entry and rethrows, so cerrar reports the failure
                // through fallo.
                resolver.delete(destino, null, null)
                throw e
            }
            // The returned text is what cerrar shows in its toast.
            return actividad.getString(R.string.descarga_guardada, final)
        } else {
            val carpeta = actividad.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IOException("sin carpeta")
            var archivo = File(carpeta, final)
            var n = 1
            // Counts up until a free name is found: "a.pdf" becomes "a (1).pdf", then "a (2).pdf";
            // a name without a dot becomes "a (1)".
            while (archivo.exists()) {
                archivo = File(
                    carpeta,
                    final.substringBeforeLast('.') + " ($n)" +
                        if (final.contains('.')) ".${final.substringAfterLast('.')}" else "",
                )
                n++
            }
            origen.inputStream().use { entrada ->
                archivo.outputStream().use { salida -> entrada.copyTo(salida) }
            }
            return actividad.getString(R.string.descarga_guardada_app, archivo.name)
        }
    }

    private fun avisar(texto: String) {
        // Callers include bridge methods on a background thread, so the toast is posted to the UI
        // thread.
        actividad.runOnUiThread {
            Toast.makeText(actividad, texto, Toast.LENGTH_LONG).show()
        }
    }

    private fun soltar(ficha: String) {
        val b = bajadas.remove(ficha) ?: return
        // Close errors are ignored so that the temp file is still deleted.
        try { b.salida?.close() } catch (_: IOException) {}
        b.temporal?.delete()
    }

    fun conectar() {
        // The page script looks up this bridge object by this exact name.
        web.addJavascriptInterface(Receptor(), "KreskoDescargas")
        // El guion de nombres desde el inicio del documento, antes que la página.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The name script runs only on https origins built from the entries of
                // Direcciones.DE_DENTRO. It records names on anchor click() calls and on
                // capture-phase clicks, before the page's own handlers run.
                WebViewCompat.addDocumentStartJavaScript(
                    web, GUION_NOMBRES, Direcciones.DE_DENTRO.map { "https://$it" }.toSet(),
                )
                guionPuesto = true
            } catch (e: Exception) {
                guionPuesto = false
            }
        }
        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            when {
                // blob: is checked first because DownloadManager cannot read it; schemes other
                // than blob: and https get only the failure toast.
                url.orEmpty().startsWith("blob:") -> pedirALaPagina(url, mimetype.orEmpty())
                Direcciones.esquema(url ?: "") == "https" ->
                    bajarDeInternet(url!!, userAgent, contentDisposition, mimetype)
                else -> avisar(actividad.getString(R.string.descarga_fallo))
            }
        }
    }

    /**
     * Respaldo para cuando no se pudo poner el guion al inicio del documento:
     * se inyecta al terminar la página.
     */
    fun alTerminarPagina() {
        // Injecting the script twice does no harm, because it returns early once
        // window.__kreskoNombres exists.
        if (!guionPuesto) {
            web.evaluateJavascript(GUION_NOMBRES, null)
        }
    }

    /**
     * Both scripts are stored as constants and injected as JavaScript source.
     */
    companion object {
        /** Tope de una bajada por blob. */
        private const val TOPE_BYTES = 600L * 1024 * 1024

        /** Mapa url-blob → nombre original de <a download>. */
        private const val GUION_NOMBRES = """(function () {
  if (window.__kreskoNombres) return;
  var N = window.__kreskoNombres = {};
  function anota(a) { try { if (a && a.download && /^blob:/.test(a.href)) N[a.href] = a.download; } catch (e) {} }
  try {
    var clic = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () { anota(this); return clic.apply(this, arguments); };
  } catch (e) {}
  document.addEventListener('click', function (e) {
    var t = e.target; anota(t && t.closest ? t.closest('a[download]') : null);
  }, true);
})();"""

        /** Función que pasa un blob por el puente en trozos; se llama con la url y la ficha. */
        private const val GUION_PASAR = """function (u, ficha) {
  var D = window.KreskoDescargas; if (!D) return;
  var nombre = (window.__kreskoNombres && window.__kreskoNombres[u]) || '';
  fetch(u).then(function (r) { return r.blob(); }).then(function (b) {
    if (D.abrir(ficha, nombre, b.type || '') !== 'ok') return;
    var paso = 393216, i = 0;
    function sigue() {
      if (i >= b.size) { D.cerrar(ficha); return; }
      var lector = new FileReader();
      lector.onload = function () {
        var s = String(lector.result);
        if (D.trozo(ficha, s.slice(s.indexOf(',') + 1)) !== 'ok') return;
        i += paso; sigue();
      };
      lector.onerror = function () { D.fallo(ficha); };
      lector.readAsDataURL(b.slice(i, i + paso));
    }
    sigue();
  }).catch(function () { D.fallo(ficha); });
}"""
    }
}
