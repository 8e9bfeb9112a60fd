/*
 * Checks the widget provider through real broadcasts to its component. It covers drawing the
 * phrase as a bitmap with the widget's font, size, background and label, and the tap targets that
 * open settings. It also covers compact drawing for small sizes, the five-minute alarm that
 * redraws all widgets, and the removal of settings when a widget is deleted. Each broadcast is
 * followed by idling the main looper, so the provider has run before the views or alarms are read.
 * Expected bitmap widths are found by measuring the same text the way the provider pads it.
 */
package com.lanlario.worldwordtime

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetProviderTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    /**
     * The shadow AlarmManager exposes scheduled alarms, their trigger times and their pending
     * intents.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val provider = ComponentName(app, WordClockWidgetProvider::class.java)

    private fun place() = widgets.createWidget(WordClockWidgetProvider::class.java, R.layout.widget_generic)

    /**
     * sendBroadcast only queues the delivery. Idling the main looper runs the receiver, so the
     * assertions that follow see its result.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toProvider(action: String) = Intent(action).setComponent(provider)

    /**
     * Sends a standard update for the given ids to this provider alone.
     */
    private fun update(vararg ids: Int) =
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

    /**
     * The phrase is drawn into a bitmap set on the widget_text ImageView, not as text, so its size
     * shows the font and size that were used.
     */
    private fun bitmap(id: Int): Bitmap =
        (widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_text).drawable as BitmapDrawable).bitmap

    private fun label(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_label)

    /** The width that renderTextBitmap gives this text: the text plus 8dp of padding each side. */
    private fun drawnWidth(text: String, typeface: Typeface, sp: Float): Int {
        val dm = app.resources.displayMetrics
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface; textSize = sp * dm.scaledDensity }
        // The padding is truncated to whole pixels before it is added, and then the sum is
        // rounded. For example, at density 1.5 each side gets 12px.
        return (paint.measureText(text) + 2 * (8 * dm.density).toInt()).roundToInt()
    }

    /**
     * The phrase for the device's current local time, as the widget would draw it.
     */
    private fun phraseNow(style: PhraseStyle): String = Calendar.getInstance().let {
        buildPhrase(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), style)
    }

    @Test
    fun updateDrawsThePhraseInTheWidgetsFontSizeColourAndLabel() {
        val id = place()
        WidgetPrefs.save(app, id, WidgetSettings(fontId = 1, bgColor = Color.RED, bgAlpha = 50, label = "Casa"))
        // The clock may cross a five-minute step during the update, so the phrase is sampled
        // before and after, and the bitmap width may match either one.
        val before = phraseNow(PhraseStyle.RELATIVE)
        update(id)
        val after = phraseNow(PhraseStyle.RELATIVE)

        val width = bitmap(id).width
        // fontId 1 must draw in Typeface.SERIF, and fontSizeSp is left at its default, which the
        // check expects to be 20sp.
        assertTrue(width == drawnWidth(before, Typeface.SERIF, 20f) || width == drawnWidth(after, Typeface.SERIF, 20f))
        // bgAlpha is a percentage of 255. Here 50% is 127.5, which becomes 128 on top of the red
        // background.
        assertEquals(Color.argb(128, 255, 0, 0), (widgets.getViewFor(id).background as ColorDrawable).color)
        assertEquals("Casa", label(id).text.toString())
        assertEquals(View.VISIBLE, label(id).visibility)

        val smallHeight = bitmap(id).height
        // A label of only a space counts as blank and hides the label view. The larger size must
        // give a taller bitmap.
        WidgetPrefs.save(app, id, WidgetSettings(fontId = 1, fontSizeSp = 40, label = " "))
        update(id)
        assertTrue(bitmap(id).height > smallHeight)
        assertEquals(View.GONE, label(id).visibility)
    }

    @Test
    fun tapsOpenTheSettingsOfTheirOwnWidget() {
        val ids = listOf(place(), place())
        // Both the whole widget and its settings button, on each of the two widgets, must open the
        // settings screen with that widget's own id and not another's.
        for (id in ids) for (view in listOf(R.id.widget_root, R.id.widget_settings_btn)) {
            widgets.getViewFor(id).findViewById<View>(view).performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(WidgetConfigActivity::class.java.name, started.component?.className)
            assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }

    @Test
    fun smallWidgetsShowHoursAndMinutesAndAResizeRedraws() {
        val id = place()
        // In compact mode the time is drawn as "HH:MM" at 14sp sans-serif. The test relies on any
        // such time measuring the same width as "00:00".
        val compact = drawnWidth("00:00", Typeface.SANS_SERIF, 14f)
        // Sizes are in dp. 80 wide (too narrow) and 40 high (too short) give the compact drawing,
        // but 90 by 45 draws the full phrase.
        for ((size, isCompact) in listOf(80 to 60, 180 to 40, 90 to 45).zip(listOf(true, true, false))) {
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size.first)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size.second)
            }
            // The new options are stored in the manager first, then the OPTIONS_CHANGED broadcast
            // triggers a redraw at that size.
            manager.updateAppWidgetOptions(id, options)
            broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
            assertEquals("$size", isCompact, bitmap(id).width == compact)
        }
    }

    /**
     * The next five-minute boundary, plus 2 seconds. For example, 10:17:40 becomes 10:20:02.000.
     * At minute 55 the minute becomes 60, and the lenient Calendar rolls it into the next hour.
     */
    private fun nextMark(): Long = Calendar.getInstance().apply {
        set(Calendar.MINUTE, get(Calendar.MINUTE) / 5 * 5 + 5)
        set(Calendar.SECOND, 2)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun tickRedrawsEveryWidgetAndArmsTheNextUntilTheLastGoes() {
        val ids = listOf(place(), place())
        // The boundary may pass during the broadcast, so the trigger time may match the mark taken
        // before or the one taken after.
        val before = nextMark()
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val alarm = alarms.nextScheduledAlarm!!
        // RTC alarms use wall-clock time and do not wake the device.
        assertEquals(AlarmManager.RTC, alarm.type)
        assertTrue(alarm.triggerAtTime == before || alarm.triggerAtTime == nextMark())

        // New labels are saved before the tick, so that a changed label proves the tick redrew
        // that widget.
        for (id in ids) WidgetPrefs.save(app, id, WidgetSettings(label = "Tick $id"))
        // Firing the alarm's pending intent plays the tick. It must redraw every widget and
        // schedule the next alarm.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        for (id in ids) assertEquals("Tick $id", label(id).text.toString())
        assertNotNull(alarms.nextScheduledAlarm)

        for (id in ids) WidgetPrefs.save(app, id, WidgetSettings(label = "Boot $id"))
        // The boot broadcast is implicit, with no component set. The provider must still receive
        // it, redraw and arm the alarm again.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        for (id in ids) assertEquals("Boot $id", label(id).text.toString())
        assertNotNull(alarms.peekNextScheduledAlarm())

        // Once the last widget is gone, DISABLED must cancel the pending alarm.
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun deletingAWidgetDropsOnlyItsSettings() {
        val kept = WidgetSettings(label = "Casa")
        WidgetPrefs.save(app, 1, WidgetSettings(label = "Ufficio"))
        WidgetPrefs.save(app, 2, kept)
        // Ids 1 and 2 are never placed; the DELETED broadcast alone must clear id 1's settings and
        // keep id 2's.
        broadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))
        assertEquals(WidgetSettings(), WidgetPrefs.load(app, 1))
        assertEquals(kept, WidgetPrefs.load(app, 2))
    }
}
