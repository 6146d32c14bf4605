package com.garnonia.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun open(tab: String) = Intent(ctx, MainActivity::class.java).putExtra("tab", tab)

    // Each test gets its own Core. The device gets a shared storage volume, as phones have (SetupCheck
    // asks about all-files access on it).
    @Before fun up() {
        freshCore(ctx)
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @Test fun firstRunShowsTheChecklistThenThePages() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(MainActivity.shown)
        ui.onNodeWithText("Set up GarnoNia").assertIsDisplayed()
        ui.onNodeWithText("Skip for now").performScrollTo().performClick()
        ui.onNodeWithTag("Overview").assertIsDisplayed()
    }

    @Test fun tabExtraSelectsItsPageAndSearchFindsOne() {
        SetupCheck.skip(ctx, Core.get(ctx))
        val main = Robolectric.buildActivity(MainActivity::class.java, open("Media")).setup()
        ui.onNodeWithTag("Media").assertIsDisplayed()
        for (t in Tab.entries) { main.newIntent(open(t.name)); ui.onNodeWithTag(t.name).assertIsDisplayed() }
        ui.onNodeWithText("More").performClick()
        ui.onNodeWithText("Search").performClick()
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("dark mode")
        ui.onNodeWithText("Dark mode").performClick()
        ui.onNodeWithTag("General").assertIsDisplayed()
    }
}
