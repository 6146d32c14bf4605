package com.garnonia.android

/** `on` — whether the Modern pages are enabled. */
object Modern { var on = true }
