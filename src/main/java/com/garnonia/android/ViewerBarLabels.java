/*
 * Supplies the Stop and Close labels for the viewer bar as composable lambdas. Each lambda is
 * built once into a static field, wrapping stopLabel or closeLabel, and the getters return those
 * same instances. Each label either draws its translated text through BarLabel or skips its group
 * when the composer says it need not run.
 */
package com.garnonia.android;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ViewerBarLabels {
  public static final ViewerBarLabels INSTANCE =
      new ViewerBarLabels();

  // "Stop" button label
  private static Function3<RowScope, Composer, Integer, Unit> stopButtonLabel =
      (Function3) ComposableLambdaKt.composableLambdaInstance(1709634836, false,
          (Function3<RowScope, Composer, Integer, Unit>) ViewerBarLabels::stopLabel);

  // "Close" button label
  private static Function3<RowScope, Composer, Integer, Unit> closeButtonLabel =
      (Function3) ComposableLambdaKt.composableLambdaInstance(-1148927437, false,
          (Function3<RowScope, Composer, Integer, Unit>) ViewerBarLabels::closeLabel);

  static final Unit stopLabel(RowScope scope, Composer composer, int changed) {
     ComposerKt.sourceInformation(composer, "C162@8034L37:ViewerActivity.kt#200bw1");
     // shouldExecute uses the change bits passed in changed to decide whether to draw or skip.
     if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
        if (ComposerKt.isTraceInProgress()) {
           ComposerKt.traceEventStart(1709634836, changed, -1, "com.garnonia.android.ViewerBarLabels.stopButtonLabel.<anonymous> (ViewerActivity.kt:162)");
        }
        // The text is looked up through tr at each composition, so a language change shows on the
        // next recompose; BarLabel (ViewerActivity.kt) draws it white.
        ViewerActivityKt.BarLabel(I18nKt.tr("Stop"), composer, 0);
        if (ComposerKt.isTraceInProgress()) {
           ComposerKt.traceEventEnd();
        }
     } else {
        // Skipping keeps what the last composition drew for this group.
        composer.skipToGroupEnd();
     }
     return Unit.INSTANCE;
  }

  static final Unit closeLabel(RowScope scope, Composer composer, int changed) {
     ComposerKt.sourceInformation(composer, "C165@8347L38:ViewerActivity.kt#200bw1");
     if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
        if (ComposerKt.isTraceInProgress()) {
           ComposerKt.traceEventStart(-1148927437, changed, -1, "com.garnonia.android.ViewerBarLabels.closeButtonLabel.<anonymous> (ViewerActivity.kt:165)");
        }
        // tr runs on each composition, so a language change appears on the next recompose.
        ViewerActivityKt.BarLabel(I18nKt.tr("Close"), composer, 0);
        if (ComposerKt.isTraceInProgress()) {
           ComposerKt.traceEventEnd();
        }
     } else {
        composer.skipToGroupEnd();
     }
     return Unit.INSTANCE;
  }

  /**
   * Both getters return the same static instance each time, so callers get a stable lambda across
   * recompositions.
   */
  public final Function3<RowScope, Composer, Integer, Unit> getCloseButtonLabel() {
     return closeButtonLabel;
  }

  public final Function3<RowScope, Composer, Integer, Unit> getStopButtonLabel() {
     return stopButtonLabel;
  }
}
