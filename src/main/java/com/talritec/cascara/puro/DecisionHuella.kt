package com.talritec.cascara.puro

/** El desenlace de un reto de huella. */
data class DecisionHuella(val respuesta: String, val pedido: PedidoHuella?)
