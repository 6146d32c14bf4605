/*
 * Renders a first-run setup screen that lists the checks returned by SetupCheck.items. Each row
 * shows either an "Allowed" pill or a button that passes the row's id to SetupCheck.open. The
 * notification permission launcher is created here and handed to open as a callback, so open
 * decides when the system prompt appears. The launcher's result is reported through
 * core.changed(). The bottom button calls done only when no required item is still undone;
 * otherwise it calls SetupCheck.skip.
 */
package com.garnonia.android

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SetupScreen(core: Core, ctx: Context, v: Int, done: () -> Unit) {
    // POST_NOTIFICATIONS shows its own system prompt; when it finishes, core is told something changed
    val notifPrompt = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { core.changed() }
    // Items are fetched again on every recomposition without remember, so each row's state
    // reflects whatever SetupCheck reports at that moment.
    val items = SetupCheck.items(ctx, core)
    // A single unfinished required item makes this false, while unfinished optional items do not
    // count. For example, a done required item plus an undone optional item gives true. An empty
    // list also gives true.
    val canContinue = items.none { it.required && !it.done }

    // safeDrawingPadding keeps the content clear of system bars and cutouts, and the column is
    // anchored to the top centre.
    Box(Modifier.fillMaxSize().background(pal.content).safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
        // Width is capped at 620dp on wide screens, while fillMaxWidth fills narrower ones. The
        // scroll state lets a long list of items scroll.
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(84)
            Text(tr("Set up GarnoNia"), color = pal.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp))
            Text(tr("Allow these permissions so this device and your computer work together. You can change them at any time in General."),
                color = pal.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp, bottom = 22.dp))

            MacCard {
                items.forEachIndexed { i, item ->
                    Column {
                        // A divider is drawn above every row except the first, so n rows get n-1
                        // lines. Its 58dp start inset equals the 16dp row padding plus the 30 tile
                        // plus the 12dp text padding, which lines it up with the text.
                        if (i > 0) Box(Modifier.padding(start = 58.dp).fillMaxWidth().height(1.dp).background(pal.line))
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Tile(item.icon, item.colors, 30)
                            Column(Modifier.weight(1f).padding(start = 12.dp, end = 10.dp)) {
                                // Only non-required items get the translated optional suffix.
                                Text(item.title + if (item.required) "" else tr(" (optional)"), color = pal.text, fontSize = 15.sp)
                                Text(item.hint, color = pal.muted, fontSize = 12.5.sp)
                            }
                            if (item.done) {
                                Pill(tr("Allowed"), "good")
                            } else {
                                // This callback is the only path that launches notifPrompt. The
                                // "adb" item gets a different button label.
                                Button(onClick = {
                                    SetupCheck.open(ctx, core, item.id) { notifPrompt.launch(Manifest.permission.POST_NOTIFICATIONS) }
                                }, colors = ButtonDefaults.buttonColors(containerColor = pal.accent, contentColor = Color.White),
                                    shape = RoundedCornerShape(8.dp)) { Text(if (item.id == "adb") tr("Turn on") else tr("Allow")) }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // The label and the action both follow canContinue, so the text always matches what a
            // tap does.
            Button(
                onClick = { if (canContinue) done() else SetupCheck.skip(ctx, core) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = pal.accent, contentColor = Color.White),
                shape = RoundedCornerShape(10.dp),
            ) { Text(if (canContinue) tr("Continue") else tr("Skip for now"), modifier = Modifier.padding(vertical = 4.dp)) }
            // This note appears only while the button reads "Skip for now".
            if (!canContinue) {
                Text(tr("These are optional. Without them, some features are unavailable."),
                    color = pal.faint, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
