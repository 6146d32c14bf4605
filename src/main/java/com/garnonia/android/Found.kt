package com.garnonia.android

// Found — one GarnoNia computer the phone has found, with its address, port, key fingerprint,
// when it was last seen, and whether it is invited / allows remote control.
data class Found(
    val id: String, val name: String, val os: String, val address: String, val port: Int,
    val fp: String, val lastSeen: Long, val invited: Boolean, val rc: Boolean = false,
)
