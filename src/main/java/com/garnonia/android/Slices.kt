package com.garnonia.android

import android.provider.Settings

// Slices of the protocol that Core builds and that take no message of their own yet.

/** The phone's apps for the computer. */
class Apps(core: Core) : Feature(core)

/** Waking the computer from the phone. */
class Wake(core: Core) : Feature(core)

/** The computer's pointer drawn over other apps. */
class Pointer(core: Core) : Feature(core) {
    /** Drawing over other apps is allowed. */
    val allowed: Boolean get() = Settings.canDrawOverlays(core.ctx)
}

/** Typing on the computer. */
class Input(core: Core) : Feature(core)

/** The computer's sound. */
class MacSound(core: Core) : Feature(core)

/** One keyboard and mouse across the phone and the computer. */
class Kvm(core: Core) : Feature(core)
