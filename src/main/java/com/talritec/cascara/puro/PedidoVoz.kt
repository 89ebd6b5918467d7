package com.talritec.cascara.puro

/**
 * Un pedido de locución.
 */
data class PedidoVoz(
    val id: Long,
    val texto: String,
    val idioma: String,
    val voz: String,
    val velocidad: Float,
    val tono: Float,
)
