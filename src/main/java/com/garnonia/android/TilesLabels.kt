package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

// Cached TextButton label lambda used by the tile editor in Overview.kt.
internal object TilesLabels {
  /**
   * Held in a lateinit field and assigned in init, so reading the getter before this object has
   * loaded would throw UninitializedPropertyAccessException.
   */
  private lateinit var _resetLabel: Function3<RowScope, Composer, Int, Unit>
  internal val resetLabel: Function3<RowScope, Composer, Int, Unit>
    get() {
      return _resetLabel
    }
  init {
    // Key 2068932915 appears again in traceEventStart and must stay unique so Compose keeps this
    // lambda's group identity stable across recompositions.
    // label(): the ComposableLambda is every FunctionN at once, which `as Function3` would refuse.
    _resetLabel = label(composableLambdaInstance(2068932915, false) { _: RowScope, composer: Composer, changed: Int ->
      sourceInformation(composer,
          "C281@20327L3,281@20290L63:Tiles.kt#200bw1")
      // When bits 0x11 of changed equal 16 nothing changed and the body is skipped via
      // skipToGroupEnd instead of re-emitting the Text.
      if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              2068932915,
              changed, -1,
              "com.garnonia.android.TilesLabels.resetLabel.<anonymous> (Tiles.kt:281)"
          )
        }
        // The reset label uses the bad colour at 14.sp, matching the destructive Disconnect labels
        // in PeerUi.kt.
        composer.call { Text(
            text = tr("Reset to default"),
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
  }
}
