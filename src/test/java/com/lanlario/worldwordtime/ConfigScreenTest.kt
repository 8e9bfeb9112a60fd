/*
 * Checks the widget settings screen end to end under Robolectric. It stores settings for a placed
 * widget, opens the screen with that widget's id, and reads the stored values back from the
 * Compose tree. It then edits the fields, presses "Salva" and checks four effects: the stored
 * settings, the widget's redrawn label, a scheduled alarm and the activity result. The other tests
 * cover the cancel paths and input that the screen must refuse.
 */
package com.lanlario.worldwordtime

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Compose tests here use an empty rule because each test launches the activity itself through
 * ActivityScenario, and the rule then finds whatever that activity has set as content.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The Robolectric shadow of the widget manager lets tests create widgets and read the views
     * they were last given.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * The values are chosen to differ from the defaults, so each check on screen or in storage
     * shows a stored value rather than a default. The saved style is DIRECT, so the toggle starts
     * off.
     */
    private val saved = WidgetSettings(
        fontId = 5, textColor = Color.RED, bgColor = Color.BLUE, bgAlpha = 40,
        phraseStyle = PhraseStyle.DIRECT, fontSizeSp = 30, label = "Casa",
    )

    /**
     * Returns the id that the shadow gives the new widget. The tests use that id as the key for
     * stored settings.
     */
    private fun place() = widgets.createWidget(WordClockWidgetProvider::class.java, R.layout.widget_generic)

    /**
     * The id goes in the standard widget-id extra. launchActivityForResult is needed so that
     * scenario.result can be read after the activity finishes.
     */
    private fun open(id: Int): ActivityScenario<WidgetConfigActivity> =
        ActivityScenario.launchActivityForResult(
            Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )

    /**
     * Many controls sit below the first screen, so each check scrolls the single scrollable
     * container until the node with this text is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    // A colour swatch: clickable, with no text, role or text field.
    private val swatch = SemanticsMatcher("swatch") {
        // A node counts as a swatch only if it has a click action and none of these properties.
        // This keeps buttons, chips, selectable rows and text fields out of the match.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Role !in it.config &&
            SemanticsProperties.Text !in it.config && SemanticsActions.SetText !in it.config
    }

    /**
     * A hex field is matched as the text field whose text includes the given string, which is the
     * colour it currently shows.
     */
    private fun hexField(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun showsSavedSettingsAndSavesTheEditedOnesForItsWidget() {
        val id = place()
        WidgetPrefs.save(app, id, saved)
        val scenario = open(id)

        compose.onNodeWithText("Casa").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("Dimensione testo: 30sp").assertExists()
        scrollTo("Anton")
        // The node at index 5 should be selected because the saved fontId is 5. This holds only
        // while the selectable nodes are the font options in id order.
        compose.onAllNodes(isSelectable())[5].assertIsSelected()
        scrollTo("Hex (es. #1A1A2E)")
        // Color.RED and Color.BLUE must show as "#FF0000" and "#0000FF": six uppercase digits,
        // with the alpha left out.
        hexField("#FF0000").assertExists()
        hexField("#0000FF").assertExists()
        scrollTo("Trasparenza sfondo: 40%")
        compose.onNodeWithText("Trasparenza sfondo: 40%").assertExists()

        scrollTo("Nome widget (opzionale)")
        // The surrounding spaces test trimming, since the expected stored label is "Ufficio".
        compose.onNodeWithText("Casa").performTextReplacement("  Ufficio ")
        // Switching the toggle from off turns DIRECT into RELATIVE in the expected result.
        compose.onNode(isToggleable()).performClick()
        scrollTo("Caveat")
        compose.onNodeWithText("Caveat").performClick()
        scrollTo("Colore testo")
        // The third swatch is expected to set textColor to 0xFFFFD54F, as the copy below shows,
        // and not the background colour.
        compose.onAllNodes(swatch)[2].performClick()
        scrollTo("Hex (es. #1A1A2E)")
        hexField("#0000FF").performTextReplacement("#123456")
        scrollTo("Salva")
        compose.onNodeWithText("Salva").performClick()

        // Only the edited fields change; fontSizeSp 30 and bgAlpha 40 must survive the save.
        assertEquals(
            saved.copy(fontId = 7, textColor = 0xFFFFD54F.toInt(), bgColor = 0xFF123456.toInt(),
                phraseStyle = PhraseStyle.RELATIVE, label = "Ufficio"),
            WidgetPrefs.load(app, id),
        )
        // A matching label on the widget view shows that the save also pushes an update to this
        // widget, not only to storage.
        assertEquals("Ufficio", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_label).text.toString())
        // Saving must leave an alarm scheduled, which is the next periodic tick.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The widget id must come back in the result data; -1 is only the fallback if the extra is
        // missing.
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun cancelsWithoutAnIdOrWithoutSalva() {
        // Without an id extra the activity finishes at once, with RESULT_CANCELED.
        val noId = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
            Intent(app, WidgetConfigActivity::class.java)
        )
        assertEquals(Activity.RESULT_CANCELED, noId.result.resultCode)

        // Id 3 is never placed or saved; the screen still opens for it.
        val left = open(3)
        left.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_CANCELED, left.result.resultCode)
        // Leaving with back must not write anything, so id 3 still loads as the defaults.
        assertEquals(WidgetSettings(), WidgetPrefs.load(app, 3))
    }

    @Test
    fun badHexIsAnErrorThatKeepsTheColourAndLongLabelsAreRefused() {
        val id = place()
        WidgetPrefs.save(app, id, saved)
        open(id)

        // A 21-character label is refused: the field keeps "Casa" rather than showing the new
        // text. So 21 is over the limit.
        compose.onNodeWithText("Casa").performTextReplacement("x".repeat(21))
        compose.onNodeWithText("Casa").assertExists()
        scrollTo("Hex (es. #FF0000)")
        // "#12" is too short and "#GGGGGG" has characters that are not hex digits. Each stays in
        // the field, marked with an error.
        hexField("#FF0000").performTextReplacement("#12")
        hexField("#12").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        hexField("#12").performTextReplacement("#GGGGGG")
        hexField("#GGGGGG").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        scrollTo("Salva")
        compose.onNodeWithText("Salva").performClick()

        // Saving with an invalid hex field keeps the last valid colour, Color.RED, and the
        // unchanged label.
        assertEquals(Color.RED, WidgetPrefs.load(app, id).textColor)
        assertEquals("Casa", WidgetPrefs.load(app, id).label)
    }
}
