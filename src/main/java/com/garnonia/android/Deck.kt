/*
 * Holds the phone-side view of a desktop-driven deck and sends the commands that act on it.
 * onMessage takes each incoming deck.* message, posts the state update to the main looper, then
 * calls core.changed() so the UI redraws. Fields are Compose state with private setters, so only
 * this class writes them. Welcome and close both post reset(), so nothing from an earlier
 * connection survives. Command methods go out through core.send; most clear done first, so the
 * next deck.done belongs to that command.
 */
package com.garnonia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class Deck(core: Core) : Feature(core) {
  /**
   * Set only by deck.offer, which also answers with deck.hello; reset() clears it.
   */
  var offered by mutableStateOf(false); private set
  var layout by mutableStateOf<JSONObject?>(null); private set
  /**
   * Action kinds the desktop listed in deck.layout; runs() requires a non-nav, non-widget action's
   * kind to be in this set.
   */
  var can by mutableStateOf(setOf<String>()); private set
  var caps by mutableStateOf<JSONObject?>(null); private set
  var platform by mutableStateOf("") ; private set      // desktop platform, e.g. "mac"
  val mac get() = platform == "mac"
  var apps by mutableStateOf<List<App>?>(null); private set   // apps reported by the desktop
  var state by mutableStateOf<JSONObject?>(null); private set // live deck state
  var wins by mutableStateOf<JSONObject?>(null); private set  // window list from the desktop
  var done by mutableStateOf<Pair<String, String>?>(null); private set // last deck.done (id,why)
  /**
   * Every onMessage update is posted here, so Compose state is written on the main thread whatever
   * thread delivers messages.
   */
  private val main = Handler(Looper.getMainLooper())

  class App(val id: String, val name: String)

  // Portrait comes from the desktop grid orientation (layout.orient == "portrait").
  val portrait: Boolean get() = layout?.optString("orient") == "portrait"

  // Page-swipe: desktop-driven (layout.swipe), on by default.
  val swipePages: Boolean get() = layout?.optJSONObject("swipe")?.optBoolean("pages", true) ?: true
  /**
   * Both swipe flags are true when there is no layout, no swipe object, or no matching key.
   */
  val swipeSpaces: Boolean get() = layout?.optJSONObject("swipe")?.optBoolean("spaces", true) ?: true

  private fun reset() { offered = false; layout = null; can = setOf(); caps = null; platform = ""; apps = null; state = null; wins = null; done = null }
  override fun onWelcome(host: Host) { main.post { reset(); core.changed() } }
  override fun onClosed() { main.post { reset(); core.changed() } }

  /**
   * Work is posted, so true is returned before the state changes; unknown types return false and
   * change nothing.
   */
  override fun onMessage(t: String, m: JSONObject): Boolean = when (t) {
    "deck.offer" -> { main.post { offered = true; core.send(msg("deck.hello")); core.changed() }; true }
    "deck.state" -> { main.post { m.optJSONObject("state")?.let { state = it; core.changed() } }; true }
    "deck.layout" -> {
      main.post {
        val ca = m.optJSONArray("can") ?: JSONArray()
        layout = m.optJSONObject("layout")
        can = (0 until ca.length()).map { ca.optString(it) }.toSet()
        caps = m.optJSONObject("caps")
        // An empty platform string falls back to the boolean mac field: {"mac":true} gives "mac",
        // and neither field gives "".
        platform = str(m, "platform", 10).ifEmpty { if (m.optBoolean("mac")) "mac" else "" }
        core.changed()
      }; true
    }
    "deck.apps" -> {
      main.post { apps = objs(m.optJSONArray("apps")).map { App(str(it, "id", 500), str(it, "name", 80)) }; core.changed() }; true
    }
    "deck.clip" -> {
      // Remote clipboard, auto-applied to this device's clipboard, with a toast as feedback.
      main.post {
        // A clipboard failure is swallowed by runCatching, yet the toast below still shows.
        runCatching { core.ctx.getSystemService(ClipboardManager::class.java)
          .setPrimaryClip(ClipData.newPlainText("GarnoNia", str(m, "text", 100000))) }
        Toast.makeText(core.ctx, tr("Copied from {name}", "name" to (core.host?.name ?: "")), Toast.LENGTH_SHORT).show()
      }; true
    }
    "deck.done" -> {
      // Stores (id, "") on success and (id, why) on failure, so an empty second value means ok.
      main.post { done = str(m, "id", 40) to (if (m.optBoolean("ok")) "" else str(m, "why", 300)); core.changed() }; true
    }
    "deck.wins" -> { main.post { wins = m; core.changed() }; true }
    else -> false
  }

  /**
   * done is cleared before sending, so a later done value is the reply to this or a later command.
   */
  fun run(id: String) { done = null; core.send(msg("deck.run", "id" to id)) }
  fun set(id: String, value: Float): Boolean =
    core.send(msg("deck.set", "id" to id, "value" to value.toDouble()))
  fun askState(): Boolean = core.send(msg("deck.state"))
  fun askWins(): Boolean = core.send(msg("deck.wins"))
  /**
   * Requests apps only while none are held; after one reply no more requests go out until reset()
   * clears apps.
   */
  fun askApps() { if (apps == null) core.send(msg("deck.apps")) }

  /** Send explicit window zones for a display. */
  fun arrange(display: String, items: List<JSONObject>) { done = null; core.send(msg("deck.arrange", "display" to display, "items" to JSONArray(items))) }

  // Window-command builders.
  fun winOp(wid: Long, op: String) { done = null; core.send(msg("deck.place", "wid" to wid, "op" to op)) }
  fun restore(wid: Long) { done = null; core.send(msg("deck.place", "wid" to wid, "restore" to true)) }
  /**
   * With a null zone only wid and display are sent.
   */
  fun place(wid: Long, display: String, zone: JSONObject?) { done = null; core.send(if (zone != null) msg("deck.place", "wid" to wid, "display" to display, "zone" to zone) else msg("deck.place", "wid" to wid, "display" to display)) }
  /**
   * layout is updated locally before sending, so the UI shows the edit without waiting for the
   * desktop.
   */
  fun save(l: JSONObject) { layout = l; core.changed(); core.send(msg("deck.save", "layout" to l)) }

  /** Mutate a copy of the current layout and save it. */
  fun edit(fn: (JSONObject) -> Unit) {
    // Does nothing until a deck.layout has arrived.
    val l = layout ?: return
    // The string round trip gives fn a separate tree, so the shown layout object is not mutated;
    // save() then swaps it in.
    val c = JSONObject(l.toString())   // deep copy
    fn(c)
    save(c)
  }

  /** Find a tile anywhere across the whole deck: returns (tileObj, pageObj, spaceObj). */
  fun find(id: String): Triple<JSONObject, JSONObject, JSONObject>? {
    // Walks spaces, then pages, then tiles in order; with duplicate ids the first match is
    // returned.
    for (sp in spaces) for (pg in objs(sp.optJSONArray("pages"))) for (t in objs(pg.optJSONArray("tiles")))
      if (t.optString("id") == id) return Triple(t, pg, sp)
    return null
  }
  /**
   * Rebuilt from layout on each read, so it follows the latest saved or received layout.
   */
  val spaces get() = objs(layout?.optJSONArray("spaces"))

  /** nav/none are frontend-only; widgets only need catalog availability; others must also be in can. */
  fun runs(a: JSONObject): Boolean = when (a.optString("k")) {
    "nav", "none" -> true
    "widget" -> DeckCatalog.entry(a)?.let { DeckCatalog.available(it, caps, platform) == null } ?: true
    else -> a.optString("k") in can &&
      DeckCatalog.entry(a)?.let { DeckCatalog.available(it, caps, platform) == null } ?: true
  }
}
