/*
 * Holds prebuilt composable lambdas used as TextButton label content, each drawing one translated
 * Text in a palette color, so callers can pass a stable instance rather than a fresh lambda on
 * every composition. Each body is wrapped by composableLambdaInstance with its own integer key and
 * passed through label to get the Function3 type that takes the RowScope receiver, the Composer
 * and the changed flags. When run, a body first asks the composer whether to execute; if so it
 * draws the Text, bracketed by trace events while tracing is on, and otherwise it skips to the
 * group end. Four labels are built in their property initializers, and the other seven are
 * assigned in init to lateinit backing fields read through getters.
 */
package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

/**
 * Runs [content] in this explicit composer with changed 0: the compiled form of a composable call,
 * for the hand-written lambdas below that take the composer as a parameter.
 */
@Suppress("UNCHECKED_CAST")
internal fun Composer.call(content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(this, 0)

// Cached TextButton label lambdas used by PeerUi.kt.
internal object PeerUiLabels {
  // Accent-colored Allow label; allowLabel draws the same text and color under its own key, so the
  // two are separate instances with separate group identities.
  internal val allowScreenLabel: Function3<RowScope, Composer, Int, Unit> =
      label(composableLambdaInstance(-1529405258, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C288@18222L3,288@18196L37:PeerUi.kt#200bw1")
        // With changed = 16, changed and 0x11 is 16, so the first argument is false and changed
        // and 1 is 0, which lets shouldExecute report a skip; with changed = 0 or 17 the first
        // argument is true and the body runs. The RowScope argument is ignored, so these bits
        // alone decide whether the label is drawn again.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          // traceEventStart and traceEventEnd are each guarded by isTraceInProgress, so nothing is
          // recorded unless a trace is running; the key and name string identify this label in the
          // trace.
          if (isTraceInProgress()) {
            traceEventStart(
                -1529405258,
                changed, -1,
                "com.garnonia.android.PeerUiLabels.allowScreenLabel.<anonymous> (PeerUi.kt:288)"
            )
          }
          // The label runs through composer.call with changed 0 and reads pal there, so a palette
          // change is picked up through pal itself rather than through this lambda's parameters.
          composer.call { Text(text = tr("Allow"), color = pal.accent) }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // When the composer reports no work, skipToGroupEnd moves it past this group's existing
          // content, so the Text emitted earlier stays and later siblings keep their slot
          // positions.
          composer.skipToGroupEnd()
        }
        // The lambda returns Unit explicitly, the Unit result of the Function3 it is taken as.
        // label(): the ComposableLambda is every FunctionN at once, which `as Function3` would refuse.
        Unit
      })
  // Back label with the ‹ prefix in accent color; threadBackLabel draws identical text and color
  // under a different key.
  internal val photoBackLabel: Function3<RowScope, Composer, Int, Unit> =
      label(composableLambdaInstance(1066182620, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C509@30523L3,509@30496L38:PeerUi.kt#200bw1")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                1066182620,
                changed, -1,
                "com.garnonia.android.PeerUiLabels.photoBackLabel.<anonymous> (PeerUi.kt:509)"
            )
          }
          composer.call { Text(text = tr("‹ Back"), color = pal.accent) }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      })
  // Built the same way as photoBackLabel; the body differs only in the text passed to tr.
  internal val upLabel: Function3<RowScope, Composer, Int, Unit> =
      label(composableLambdaInstance(1235556853, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C533@32044L3,533@32019L36:PeerUi.kt#200bw1")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                1235556853,
                changed, -1,
                "com.garnonia.android.PeerUiLabels.upLabel.<anonymous> (PeerUi.kt:533)"
            )
          }
          composer.call { Text(text = tr("‹ Up"), color = pal.accent) }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      })
  // Same text, color and 14.sp size as disconnectLabel, but a different key and trace name keep
  // the two uses as distinct groups and distinct trace entries.
  internal val hostDisconnectLabel: Function3<RowScope, Composer, Int, Unit> =
      label(composableLambdaInstance(304961000, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C165@9166L3,165@9135L57:PeerUi.kt#200bw1")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                304961000,
                changed, -1,
                "com.garnonia.android.PeerUiLabels.hostDisconnectLabel.<anonymous> (PeerUi.kt:165)"
            )
          }
          // In this object only the two Disconnect labels set fontSize; every other label takes
          // Text's default size.
          composer.call { Text(
              text = tr("Disconnect"),
              color = pal.bad,
              fontSize = 14.sp
          ) }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      })
  // Each lateinit backing field is assigned once in init and only read through its getter; reading
  // one before init assigns it would throw UninitializedPropertyAccessException, and nothing in
  // init reads the getters.
  private lateinit var _disconnectLabel: Function3<RowScope, Composer, Int, Unit>
  internal val disconnectLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _disconnectLabel
    }
  private lateinit var _notNowLabel: Function3<RowScope, Composer, Int, Unit>
  internal val notNowLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _notNowLabel
    }
  private lateinit var _allowLabel: Function3<RowScope, Composer, Int, Unit>
  internal val allowLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _allowLabel
    }
  private lateinit var _denyLabel: Function3<RowScope, Composer, Int, Unit>
  internal val denyLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _denyLabel
    }
  private lateinit var _threadBackLabel: Function3<RowScope, Composer, Int, Unit>
  internal val threadBackLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _threadBackLabel
    }
  private lateinit var _codesMatchLabel: Function3<RowScope, Composer, Int, Unit>
  internal val codesMatchLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _codesMatchLabel
    }
  private lateinit var _cancelLabel: Function3<RowScope, Composer, Int, Unit>
  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _cancelLabel
    }
  // Runs after the four property initializers above, in declaration order, and fills all seven
  // backing fields; every key passed to composableLambdaInstance in this object is different.
  init {
    // Matches hostDisconnectLabel in text, pal.bad color and size; only the key and the trace name
    // differ.
    _disconnectLabel = label(composableLambdaInstance(-945713961, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C109@5641L3,109@5610L57:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              -945713961,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.disconnectLabel.<anonymous> (PeerUi.kt:109)"
          )
        }
        composer.call { Text(
            text = tr("Disconnect"),
            color = pal.bad,
            fontSize = 14.sp
        ) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Not now uses pal.muted, as Deny and Cancel do, while the confirming and back labels use
    // pal.accent and the Disconnect labels pal.bad.
    _notNowLabel = label(composableLambdaInstance(-1118794892, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C289@18347L3,289@18319L38:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              -1118794892,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.notNowLabel.<anonymous> (PeerUi.kt:289)"
          )
        }
        composer.call { Text(text = tr("Not now"), color = pal.muted) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Draws the same accent Allow text as allowScreenLabel under its own key, so a change to one
    // body leaves the other untouched.
    _allowLabel = label(composableLambdaInstance(30903119, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C302@19104L3,302@19078L37:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              30903119,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.allowLabel.<anonymous> (PeerUi.kt:302)"
          )
        }
        composer.call { Text(text = tr("Allow"), color = pal.accent) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Muted Deny label, drawn in the same color as notNowLabel and cancelLabel.
    _denyLabel = label(composableLambdaInstance(369190669, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C303@19228L3,303@19203L35:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              369190669,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.denyLabel.<anonymous> (PeerUi.kt:303)"
          )
        }
        composer.call { Text(text = tr("Deny"), color = pal.muted) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Text and color match photoBackLabel; the separate key keeps the two Back buttons as distinct
    // groups.
    _threadBackLabel = label(composableLambdaInstance(-418911176, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C423@25025L3,423@24998L38:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              -418911176,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.threadBackLabel.<anonymous> (PeerUi.kt:423)"
          )
        }
        composer.call { Text(text = tr("‹ Back"), color = pal.accent) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Accent-colored Codes match label, in the same accent color as Allow and the back labels.
    _codesMatchLabel = label(composableLambdaInstance(-660047165, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C316@19977L3,316@19945L43:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              -660047165,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.codesMatchLabel.<anonymous> (PeerUi.kt:316)"
          )
        }
        composer.call { Text(text = tr("Codes match"), color = pal.accent) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
    // Muted Cancel label; like every body here, tr and pal are read inside the body each time it
    // runs, not when the lambda is built.
    _cancelLabel = label(composableLambdaInstance(-1983226111, false) { _: RowScope, composer: Composer,
        changed: Int ->
      sourceInformation(composer,
          "C317@20105L3,317@20078L37:PeerUi.kt#200bw1")
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              -1983226111,
              changed, -1,
              "com.garnonia.android.PeerUiLabels.cancelLabel.<anonymous> (PeerUi.kt:317)"
          )
        }
        // The composer is passed explicitly through call, the same bridge every other label body
        // uses to invoke Text.
        composer.call { Text(text = tr("Cancel"), color = pal.muted) }
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    })
  }
}
