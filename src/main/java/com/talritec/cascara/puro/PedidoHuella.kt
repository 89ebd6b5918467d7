package com.talritec.cascara.puro

/**
 * Lo que la página pide de la huella: el id y el motivo ya limpio.
 */
data class PedidoHuella(val id: String, val motivo: String)
