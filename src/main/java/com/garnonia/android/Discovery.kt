package com.garnonia.android

/**
 * Milliseconds.
 */
private const val BEACON_SCREEN_OFF_MS = 5000L
/**
 * Also milliseconds, 5 s.
 */
private const val STUCK_MS = 5000L
