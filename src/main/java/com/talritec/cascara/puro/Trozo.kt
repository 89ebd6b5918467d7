/*
 * Immutable three-field value whose data class gives field-wise equality, hashing and copy.
 */
package com.talritec.cascara.puro

data class Trozo(val n: Int, val seg: Int, val final: Boolean)
