/*
 * Drives the launcher screen, MainActivity. The tests check its title, the list of placed widgets
 * with a settings button for each, the empty state, the add-widget button and the
 * battery-optimization card. Widgets and the battery exemption are faked through Robolectric
 * shadows before launch. The last test shows that the screen keeps the state it read at launch
 * until "Aggiorna" is pressed.
 */
package com.lanlario.worldwordtime

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The widget provider's component; the add test counts widget ids bound to it.
     */
    private val provider = ComponentName(app, WordClockWidgetProvider::class.java)

    /**
     * Marks this package as exempt or not in the shadow PowerManager. The screen reads this flag
     * to decide whether to show the battery card.
     */
    private fun setExempt(exempt: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, exempt)

    private fun placeWidget() = widgets.createWidget(WordClockWidgetProvider::class.java, R.layout.widget_generic)

    @Test
    fun launcherActivityShowsTitle() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("World Word Clock").assertIsDisplayed()
    }

    @Test
    fun listsEachPlacedWidgetAndOpensTheSettingsOfTheTappedOne() {
        setExempt(true)
        val first = placeWidget()
        val second = placeWidget()
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("I tuoi widget").assertIsDisplayed()
        compose.onNodeWithText("Widget #$first").assertIsDisplayed()
        compose.onNodeWithText("Widget #$second").assertIsDisplayed()
        // Index 1 is the second widget's button. The list follows placement order, so the started
        // intent must carry the id of second.
        compose.onAllNodesWithText("Impostazioni")[1].performClick()

        // Robolectric records activities started from the app; this takes the one the tap started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, started.component?.className)
        assertEquals(second, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun withNoWidgetNeitherHeaderNorRefreshShows() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Aggiungi widget alla Home").assertIsDisplayed()
        // With no placed widget, neither the list header nor the refresh button may be shown.
        compose.onNodeWithText("I tuoi widget").assertDoesNotExist()
        compose.onNodeWithText("Aggiorna").assertDoesNotExist()
    }

    @Test
    fun addWidgetAsksThePinOnlyWhereTheLauncherSupportsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        // When pinning is unsupported, the button must not create a widget, so the count stays 0.
        widgets.setRequestPinAppWidgetSupported(false)
        compose.onNodeWithText("Aggiungi widget alla Home").performClick()
        assertEquals(0, AppWidgetManager.getInstance(app).getAppWidgetIds(provider).size)

        widgets.setRequestPinAppWidgetSupported(true)
        compose.onNodeWithText("Aggiungi widget alla Home").performClick()
        // When pinning is supported, the shadow handles the pin request by creating the widget, so
        // one id is bound to the provider.
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(provider).size)
    }

    @Test
    fun batteryCardAsksForTheExemptionAndRefreshRereadsState() {
        setExempt(false)
        placeWidget()
        ActivityScenario.launch(MainActivity::class.java)

        // The card's button must open the system request screen with a "package:" URI for this
        // package.
        compose.onNodeWithText("Disattiva ottimizzazione").performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.lanlario.worldwordtime", request.dataString)

        // Granting the exemption and placing a widget after launch do not change the screen by
        // themselves. The next line checks that the new widget is still missing.
        setExempt(true)
        val later = placeWidget()
        compose.onNodeWithText("Widget #$later").assertDoesNotExist()
        // Refreshing reads both the widget list and the exemption again: the new widget appears
        // and the card's warning text goes away.
        compose.onNodeWithText("Aggiorna").performClick()
        compose.onNodeWithText("Widget #$later").assertIsDisplayed()
        compose.onNodeWithText("Ottimizzazione batteria attiva").assertDoesNotExist()
    }
}
