package com.garnonia.android

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * A slice of the protocol (clipboard, battery, drive …).
 *
 * Each feature owns its own state and handles only the message types it
 * claims in [onMessage].
 */
abstract class Feature(val core: Core) {

    /**
     * Receives a message; true if the type was taken by this feature.
     */
    @Throws(IOException::class, JSONException::class)
    open fun onMessage(t: String, m: JSONObject): Boolean = false

    /** Called with the host once the welcome arrives. */
    open fun onWelcome(host: Host) {}

    /** The channel closed — clear anything that assumed this computer is here. */
    open fun onClosed() {}
}
