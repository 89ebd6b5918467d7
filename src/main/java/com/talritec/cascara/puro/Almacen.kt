package com.talritec.cascara.puro

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Almacen — guarda los trozos en una carpeta.
 * Cada trozo se escribe primero como una parte y, al cerrarse, pasa a ser el trozo;
 * una marca aparte señala los trozos que ya llegaron a su final.
 */
class Almacen(private val carpeta: File) {
    private val candado = Any()

    private fun pcm(n: Int) = File(carpeta, "$n.pcm")
    private fun parte(n: Int) = File(carpeta, "$n.pcm.parte")
    private fun marca(n: Int) = File(carpeta, "$n.final")

    @Throws(IOException::class)
    private fun asegurar() {
        // mkdirs() also returns false when the folder appeared in the meantime, so the directory
        // is checked again before failing.
        if (!carpeta.isDirectory && !carpeta.mkdirs() && !carpeta.isDirectory) {
            throw IOException("No se pudo crear la carpeta de los trozos")
        }
    }

    /**
     * list() gives null when the folder is missing or unreadable; that counts as no chunks.
     */
    private fun nombres(): List<String> = carpeta.list()?.toList() ?: emptyList()

    /** El número que toca al siguiente trozo, según los trozos y partes que hay en la carpeta. */
    fun siguienteN(): Int = synchronized(candado) {
        // Both closed chunks and parts are counted, so a new number never reuses one still being
        // written. Names deNombre rejects are ignored.
        Trozos.siguienteN(nombres().mapNotNull { Trozos.deNombre(it) })
    }

    /** Abre la parte del trozo N para ir escribiéndola. */
    @Throws(IOException::class)
    fun abrir(n: Int): OutputStream = synchronized(candado) {
        asegurar()
        FileOutputStream(parte(n))
    }

    /** Cierra el trozo N pasando de la parte al trozo, y deja la marca de final si se pide. */
    @Throws(IOException::class)
    fun cerrar(n: Int, final: Boolean): Trozo = synchronized(candado) {
        asegurar()
        val p = parte(n)
        val trozo = pcm(n)
        if (p.exists()) {
            // The part replaces any chunk already closed under the same number. The old one is
            // deleted first because renameTo may refuse to overwrite.
            if (trozo.exists()) trozo.delete()
            if (!p.renameTo(trozo)) throw IOException("No se pudo cerrar el trozo $n")
        } else if (!trozo.exists()) {
            // With neither part nor chunk, an empty chunk (zero seconds) is created, so closing
            // always leaves a file.
            trozo.createNewFile()
        }
        if (final) marca(n).createNewFile()
        // The flag reads the marker on disk, so a marker left earlier still counts even when
        // final is false.
        Trozo(n, Trozos.segundos(trozo.length()), marca(n).exists())
    }

    /** El archivo del trozo N, si ya está cerrado. */
    fun archivo(n: Int): File? = synchronized(candado) { pcm(n).takeIf { it.isFile } }

    /** Borra el trozo N y su marca. */
    fun borrar(n: Int) {
        synchronized(candado) {
            pcm(n).delete(); marca(n).delete()
        }
    }

    /** Lo que está esperando guardado en la memoria (la cola), sin ninguna parte en curso. */
    fun pendientes(): List<Trozo> = synchronized(candado) {
        // Only ".pcm" names, so parts in progress and ".final" markers are left out.
        nombres()
            .filter { it.endsWith(".pcm") }
            .mapNotNull { Trozos.deNombre(it) }
            .sorted()
            .map { n -> Trozo(n, Trozos.segundos(pcm(n).length()), marca(n).exists()) }
    }

    /** Cierra las partes que quedaron a medias, marcándolas como finales. */
    @Throws(IOException::class)
    fun rescatar(): List<Trozo> = synchronized(candado) {
        nombres()
            .filter { it.endsWith(".parte") }
            .mapNotNull { Trozos.deNombre(it) }
            .sorted()
            .map { cerrar(it, final = true) }
    }

    /** Cuántos bytes libres quedan donde están los trozos (o en la carpeta más cercana que exista). */
    fun espacioLibre(): Long {
        var donde: File? = carpeta
        // Walks up to the nearest folder that exists. Returns 0 if none does.
        while (donde != null && !donde.exists()) donde = donde.parentFile
        return donde?.usableSpace ?: 0L
    }
}
