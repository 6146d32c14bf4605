package com.garnonia.android

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

/** Fullscreen session. Back closes it. */
class ViewerActivity : AppCompatActivity() {

    private lateinit var host: WebHost
    /**
     * The lambda returns Unit explicitly, so it matches the () -> Unit parameter of Viewer.
     */
    private val close = {
        finish()
        Unit
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Built before setContent so the composable's factory can take host.view. The page's
        // events join it to the screen share; sizes are the page's viewport in pixels.
        val screen = Core.get(this).screen
        host = WebHost(this, "viewer.html", Core.get(this)) { e, m ->
            when (e) {
                "ready" -> screen.attach(host, host.view.width, host.view.height)
                "playing" -> screen.playing(m!!.optInt("w"), m.optInt("h"))
                "size" -> screen.resize(host, host.view.width, host.view.height)
                "closing" -> screen.detach(host)
            }
        }
        onBackPressedDispatcher.addCallback(this) { close() }

        setContent {
            Theme {
                Viewer(Core.get(this@ViewerActivity), host, close)
            }
        }
        // After setContent: the window's insets controller needs its decor view.
        hideSystemBars()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/recents: try picture-in-picture before closing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any failure is swallowed, and the method returns even then, so on S and above
            // leaving never closes here. It closes through onStop or onPictureInPictureModeChanged
            // instead.
            runCatching {
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(16, 10))
                        .setAutoEnterEnabled(true)
                        .setSeamlessResizeEnabled(true)
                        .build()
                )
            }
            return
        }
        // On R, picture-in-picture is entered by hand and only while sharing and not already in
        // it. If entry fails or returns false, the code falls through and closes the session.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R &&
            !isInPictureInPictureMode &&
            Core.get(this).screen.sharing
        ) {
            val entered = runCatching {
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(16, 10))
                        .build()
                )
            }.getOrDefault(false)
            if (entered) return
        }
        close()
    }

    override fun onDestroy() {
        // A rotation keeps the share: the new page attaches in this one's place.
        if (!isChangingConfigurations) Core.get(this).screen.detach(host)
        host.destroy()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // A rotation or other configuration change recreates the activity without ending the
        // session. Any other stop closes it.
        if (!isChangingConfigurations) close()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onPictureInPictureModeChanged(inPictureInPicture: Boolean) {
        // Leaving picture-in-picture while stopped means the window was dismissed; expanded back to
        // fullscreen, the activity is still started here and resumes after this call.
        if (!inPictureInPicture && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Closed rather than restored: tell the user.
            Toast.makeText(this, R.string.pipLost, Toast.LENGTH_SHORT).show()
            close()
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // The `!!` relies on insetsController being non-null once the window exists on R and
            // above. Below R the bars are left as they are.
            window.insetsController!!.hide(
                android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars(),
            )
            // Bars hidden this way can be swiped back in briefly and then hide again.
            window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}

/** A label lambda built by hand (a ComposableLambda, which is every FunctionN at once) as a
 *  button's content. An `as` to a function type checks one arity and refuses it, so the cast is
 *  left to the caller's plain checkcast. */
@Suppress("UNCHECKED_CAST")
internal fun <T> label(f: Any): T = f as T

// The bar's Stop and Close labels, built once in the Java ViewerBarLabels.
private val stopLabel: @Composable RowScope.() -> Unit = label(ViewerBarLabels.INSTANCE.stopButtonLabel)
private val closeLabel: @Composable RowScope.() -> Unit = label(ViewerBarLabels.INSTANCE.closeButtonLabel)

/** A label of the bar, white; the Java labels draw through it. */
@Composable
fun BarLabel(text: String) = Text(text, color = Color.White)

/** Streaming the screen, with a bar of controls that hides itself 4 seconds after it opens. */
@Composable
private fun Viewer(core: Core, host: WebHost, close: () -> Unit) {
    // Read here so everything below recomposes whenever the version counter changes.
    val version by core.version.collectAsState()
    // Reading the delegated value is what subscribes this composable to the counter; deleting this
    // seemingly unused line stops recomposition on version changes.
    version
    var bar by remember { mutableStateOf(true) }
    var keyboard by remember { mutableStateOf(false) }
    // The effect restarts on each change of bar, so reopening the bar resets the 4 second
    // countdown. Setting it to false cancels the pending hide.
    LaunchedEffect(bar) {
        if (bar) {
            delay(4_000)
            bar = false
        }
    }

    val screen = core.screen
    val name = core.host?.name ?: "Mac"

    // Auto-opened: once sharing has been on and then ends with a state, close.
    var seenOn by remember { mutableStateOf(false) }
    // Keyed on version as well as sharing, so the check reruns when other screen fields change
    // while sharing stays false. A session that was never seen sharing is left open, because
    // seenOn stays false.
    LaunchedEffect(screen.sharing, version) {
        // Closes only after all three hold: sharing was on at some point, the screen was
        // auto-opened, and a state is set. A manual open, or an end with a null state, keeps the
        // viewer up.
        if (screen.sharing) seenOn = true else if (seenOn && screen.autoOpened && screen.state != null) close()
    }

    // Cutout padding keeps the stream and handle out of the notch area, since the decor no longer
    // fits system windows.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.displayCutout)) {
        // Detach the WebView from any previous parent before handing it to Compose.
        AndroidView(
            factory = {
                val view = host.view
                (view.parent as? android.view.ViewGroup)?.removeView(view)
                view
            },
            modifier = Modifier.fillMaxSize(),
        )

        // The thin handle that toggles the bar. Without this there is nothing to tap when no bar is
        // showing.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 4.dp)
                .width(72.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0x55FFFFFF))
                .clickable { bar = !bar },
        )

        // The top offset of 28dp sits just below the 4dp plus 18dp handle, so the bar never covers
        // it.
        AnimatedVisibility(bar, modifier = Modifier.align(Alignment.TopCenter).padding(top = 28.dp), enter = fadeIn(), exit = fadeOut()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Scrollable, so the buttons stay reachable when the row is wider than the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xE6202124))
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(name, color = Color.White, modifier = Modifier.padding(start = 8.dp))
                // USB in green.
                Text(
                    text = if (core.link.wired) "USB" else "Wi-Fi",
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (core.link.wired) Color(0xFF30D158).copy(alpha = 0.35f) else Color(0x33FFFFFF))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )

                // Mode pills, shown whether or not sharing is on; the active one is filled.
                if (screen.remote) {
                    // Each rendered string must appear here, because the active state compares
                    // screen.mode against these literals.
                    for (mode in listOf("mirror", "extend")) {
                        // While sharing, a custom capture of a chosen display also counts as Mirror.
                        val on = screen.sharing && (
                            screen.mode == mode ||
                            mode == "mirror" && screen.mode == "custom" && screen.displayId.isNotEmpty()
                        )
                        val title = if (mode == "mirror") tr("Mirror") else tr("Extend")
                        // The active mode's button only keeps the bar open; picking it again is
                        // not sent.
                        if (on) FilledTonalButton(onClick = { bar = true }) { Text(title) }
                        else TextButton(onClick = { screen.pick(mode); bar = true }) { Text(title, color = Color.White) }
                    }
                    if (screen.sharing) {
                        TextButton(onClick = { screen.control(false) }, content = stopLabel)
                    }
                }
                // Reopen the on-screen keyboard; tap again to hide it.
                TextButton(onClick = { keyboard = !keyboard; screen.keyboard(keyboard); bar = true }) {
                    Text(if (keyboard) tr("Hide keyboard") else tr("Keyboard"), color = Color.White)
                }
                // Close tells the screen first, then closes the activity.
                TextButton(onClick = { screen.end(); close() }, content = closeLabel)
            }
            // Pick which of the host's displays to mirror/extend. Shown only when the host reported
            // more than one (a lone display has nothing to choose).
            if (screen.remote && screen.displays.size > 1) {
                Row(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xE6202124))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    MacDisplayPick(
                        displays = screen.displays,
                        // Only highlight `displayId` while actually sharing in a mode other than Extend.
                        selectedId = if (screen.sharing && screen.mode != "extend") screen.displayId else "",
                        onDark = true,
                        onPick = { screen.pickDisplay(it); bar = true },
                    )
                }
            }
            }
        }
    }
}
