package com.garnonia.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Whether the guide is showing.
object Guide {
    val open = mutableStateOf(false)

    fun close(core: Core) {
        open.value = false
        core.changed()
    }
}
