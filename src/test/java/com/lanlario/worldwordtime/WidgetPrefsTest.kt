/*
 * Checks that WidgetPrefs stores each widget's settings under its own id. It also checks that an
 * id with nothing stored loads as the defaults, and that an unreadable stored style falls back to
 * RELATIVE.
 */
package com.lanlario.worldwordtime

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetPrefsTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savedSettingsComeBackPerWidgetId() {
        // In positional order the fields are fontId, textColor, bgColor, bgAlpha, phraseStyle,
        // fontSizeSp and label. Every value here differs from the default.
        val first = WidgetSettings(3, Color.YELLOW, Color.BLUE, 25, PhraseStyle.DIRECT, 36, "Casa")
        val second = WidgetSettings(label = "Ufficio")
        WidgetPrefs.save(app, 1, first)
        // The second save must not overwrite the first, since each key includes the widget id.
        WidgetPrefs.save(app, 2, second)
        assertEquals(first, WidgetPrefs.load(app, 1))
        assertEquals(second, WidgetPrefs.load(app, 2))
    }

    @Test
    fun unsetIdGivesDefaultsAndAnUnknownStyleFallsBackToRelative() {
        // Id 7 was never saved, so every field comes back at its default.
        assertEquals(WidgetSettings(), WidgetPrefs.load(app, 7))
        WidgetPrefs.save(app, 8, WidgetSettings(phraseStyle = PhraseStyle.DIRECT))
        // Writes directly into the "widget_prefs" file under the per-id key "phrase_style_8". This
        // overwrites the stored style name with a value that is not a PhraseStyle, and load must
        // turn it into RELATIVE instead of failing.
        app.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit()
            .putString("phrase_style_8", "SIDEWAYS").apply()
        assertEquals(PhraseStyle.RELATIVE, WidgetPrefs.load(app, 8).phraseStyle)
    }
}
