package com.talritec.cascara.puro

/**
 * Una versión publicada: código, nombre, url, sha256 y peso.
 */
data class Publicada(
    val codigo: Int,
    val nombre: String,
    val url: String,
    val sha256: String,
    val peso: Long,
)
