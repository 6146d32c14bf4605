/*
 * Immutable snapshot of pairing progress: phase, endpoint, name, optional code and error, and
 * active channels.
 */
package com.garnonia.android

data class PairState(
  val phase: String,
  val address: String,
  val port: Int,
  val name: String,
  val code: String = "",
  val error: String = "",
  // Which pairing channels are active.
  val wired: Boolean = false,
  val ble: Boolean = false,
  val qr: Boolean = false,
)
