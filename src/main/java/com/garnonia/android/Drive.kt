package com.garnonia.android

import org.json.JSONObject

/** SMB file-share offer from the computer; [offer] holds the latest one until
 *  it is revoked or the channel closes. */
class Drive(core: Core) : Feature(core) {
    @Volatile var offer: JSONObject? = null
        private set

    /**
     * Returns false for any other type so another feature can claim it.
     */
    override fun onMessage(t: String, m: JSONObject): Boolean {
        when (t) {
            "smb.offer"  -> offer = m
            "smb.revoke" -> offer = null
            else -> return false
        }
        // Runs only for the two handled types, after offer is updated.
        core.changed()
        return true
    }

    /**
     * A closed channel drops the offer so a stale share is never shown for an absent computer.
     */
    override fun onClosed() { offer = null }
}
