package com.garnonia.android

/**
 * Per-computer switches for each direction of a module, e.g. the clipboard "in" (from the
 * computer) and "out" (to it). Kept under `sync.<host>` as {module: {in, out}}; a switch that
 * was never set is on.
 */
class PairSync(core: Core) : Feature(core) {

    fun get(module: String, dir: String): Boolean {
        val id = core.link.host?.id ?: return true
        return core.store.pairSync(id)?.optJSONObject(module)?.optBoolean(dir, true) ?: true
    }
}
