@file:JvmName("FolderShareKt")

package com.garnonia.android

/** How long "Open share" keeps the network link wanted: 10 minutes. */
internal const val FOLDER_IDLE_MS = 600_000L
