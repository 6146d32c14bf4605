package com.garnonia.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun pickedThemeAndAccentSurviveARestart() {
        // The empty compose rule has no activity of its own, so one is built and resumed here for
        // setContent to render into.
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The General page's appearance card.
        act.setContent { Theme { MacCard(tr("Appearance"), content = Appearance.content) } }
        ui.onNodeWithText("Dark").performClick()
        Look.pickAccent(Look.ACCENTS[2])
        // A restart reads the choice back from the preferences (Theme → Look.load).
        Look.load(act)
        // Theme and accent are compared as one pair, so a failure shows both values at once.
        assertEquals("dark" to Look.ACCENTS[2], Look.theme to Look.accent)
    }
}
