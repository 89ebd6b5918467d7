/*
 * Declares a plain enum of six constants with no fields or behavior.
 */
package com.talritec.cascara.puro

enum class Destino { DENTRO, FUERA, PLAY, NADA, HERMANA, CUENTA }
