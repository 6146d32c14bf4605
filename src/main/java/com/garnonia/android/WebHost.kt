package com.garnonia.android

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONObject

/**
 * Hosts the web viewer (assets/web) in a WebView and bridges it to [Core].
 *
 * JS → native calls window.TD.<method>(…) (interface [Bridge]). Native → JS
 * is [post]: messages are queued until the page reports ready, then
 * evaluated as `window.tdRecv(msg)`.
 *
 * Most bridge callbacks are handed to the main thread before touching the
 * WebView or page state.
 */
class WebHost(
    ctx: Context,
    page: String,
    private val core: Core,
    private val onEvent: (String, JSONObject?) -> Unit = { _, _ -> },
) {
    private val main = Handler(Looper.getMainLooper())
    private val queue = mutableListOf<JSONObject>()
    private var ready = false
    private var motion: Motion? = null

    val view: WebView = WebView(ctx).apply {
        settings.javaScriptEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.domStorageEnabled = false
        setBackgroundColor(0xFF000000.toInt())
        isFocusable = true
        isFocusableInTouchMode = true
        // Black video poster, and the page's console forwarded to logcat.
        webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap {
                val b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                b.eraseColor(0xFF000000.toInt())
                return b
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.i("GarnoNia", "web: ${m.message()}")
                return true
            }
        }
        // The name "TD" must match window.TD in the page and the name removed in destroy().
        addJavascriptInterface(Bridge(), "TD")
        loadUrl("file:///android_asset/web/$page")
    }

    /** Queue-aware send to JS (safe from any thread). Returns the result of
     *  posting to the main thread. */
    fun post(m: JSONObject): Boolean = main.post {
        // Messages posted before the page calls TD.ready() are held in order. Queue and ready are
        // only touched on the main thread, so no lock is needed.
        if (ready) deliver(m) else queue.add(m)
    }

    private fun deliver(m: JSONObject) {
        // The guard makes this a no-op if the page has not defined tdRecv. The JSONObject's string
        // form is a JSON literal, which is valid as a JS argument.
        view.evaluateJavascript("window.tdRecv && window.tdRecv($m);", null)
    }

    fun keyboard(on: Boolean): Boolean = main.post {
        val imm = view.context.getSystemService(InputMethodManager::class.java)
        if (on) {
            view.requestFocus()
            imm.showSoftInput(view, 0)
        } else {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /** Tear down the WebView: stops motion, detaches the bridge and destroys the view. */
    fun destroy(): Boolean = main.post {
        // Motion is stopped first so its callback no longer evaluates script on the view being
        // torn down.
        motion?.stop()
        motion = null
        // Clearing ready makes later posts queue rather than evaluate on a destroyed view.
        ready = false
        view.removeJavascriptInterface("TD")
        view.loadUrl("about:blank")
        view.destroy()
    }

    private inner class Bridge {
        /** Text + JSON map of vars → translated text. */
        @JavascriptInterface
        fun tr(text: String, vars: String): String {
            // Missing or malformed vars JSON falls back to an empty map, so the text is translated
            // with no substitutions.
            val map = runCatching { JSONObject(vars) }.getOrNull() ?: JSONObject()
            val pairs = map.keys().asSequence().map { it to map.opt(it) }.toList().toTypedArray()
            return com.garnonia.android.tr(text, *pairs)
        }

        @JavascriptInterface
        fun send(json: String) {
            // Malformed JSON or a failure inside core.send is swallowed, and nothing is reported
            // back to the page.
            runCatching { core.send(JSONObject(json)) }
        }

        /** Sent straight to the link, without JSON or a main-thread hop. */
        @JavascriptInterface
        fun move(kind: Int, a: Double, b: Double, smooth: Boolean) {
            core.link.sendMove(kind, a, b, smooth)
        }

        @JavascriptInterface
        fun ready() {
            main.post {
                // Both posts and this flush run on the main thread, so the queued messages go out
                // in arrival order before any later post.
                ready = true
                queue.forEach { deliver(it) }
                queue.clear()
                onEvent("ready", null)
            }
        }

        @JavascriptInterface
        fun playing(w: Int, h: Int) {
            main.post { onEvent("playing", JSONObject().put("w", w).put("h", h)) }
        }

        @JavascriptInterface
        fun haptic() {
            main.post { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
        }

        /** A short tactile click. */
        @JavascriptInterface
        fun tick() {
            main.post { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
        }

        @JavascriptInterface
        fun event(name: String) {
            main.post { onEvent(name, null) }
        }

        /** Assign one gamepad control to an action code. Only ids and codes
         *  from the known lists are accepted. */
        @JavascriptInterface
        fun setPad(id: String, code: String) {
            main.post {
                // An unknown id or code is dropped without any reply to the page.
                if (id in Remote.CONTROLS.map { it.first } && code in Remote.KEYS.map { it.first }) {
                    core.remote.setPad(id, code)
                }
            }
        }

        /** Persist the layout JSON. */
        @JavascriptInterface
        fun setLayout(json: String) {
            main.post { core.remote.setLayout(json) }
        }

        /** Gamepad state (button bitmask, sticks, triggers), forwarded only
         *  once the pad has been made. */
        @JavascriptInterface
        fun pad(b: Int, lx: Double, ly: Double, rx: Double, ry: Double, lt: Double, rt: Double) {
            if (core.btPadMade) core.btPad.pad(b, lx, ly, rx, ry, lt, rt)
        }

        /** Starts or stops motion updates to the page. */
        @JavascriptInterface
        fun motion(on: Boolean) {
            main.post {
                // A repeated on-call keeps the single running Motion instead of starting a second
                // one.
                if (on && motion == null) {
                    // Samples arriving before the page is ready are dropped, not queued.
                    motion = Motion(view.context) { s ->
                        if (ready) view.evaluateJavascript("window.tdMotion&&tdMotion($s)", null)
                    }.also { it.start() }
                } else if (!on) {
                    motion?.stop()
                    motion = null
                }
            }
        }
    }
}
