package com.garnonia.android

import org.json.JSONObject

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

    /** Sets one direction for the connected computer. */
    fun set(module: String, dir: String, on: Boolean) {
        val id = core.link.host?.id ?: return
        val o = core.store.pairSync(id) ?: JSONObject()
        core.store.setPairSync(id, o.put(module, (o.optJSONObject(module) ?: JSONObject()).put(dir, on)))
        core.changed()
    }
}
