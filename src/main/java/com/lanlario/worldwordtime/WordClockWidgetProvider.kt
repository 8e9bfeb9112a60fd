/*
 * Keeps a home-screen clock widget current by redrawing each instance from its saved settings when
 * the host updates or resizes it, or when a tick or boot broadcast arrives; each such broadcast
 * then schedules the next tick. updateWidget first pushes a loading layout, then builds the final
 * one: the time is drawn into a bitmap so any typeface can be used, the background gets its alpha,
 * the optional label is shown or hidden, and taps open the config activity. Narrow or short
 * widgets fall back to a plain HH:MM readout. Saved settings are removed when an instance is
 * deleted.
 */
package com.lanlario.worldwordtime

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import kotlin.math.roundToInt

class WordClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetPrefs.delete(context, id)
    }

    override fun onEnabled(context: Context) {
        AlarmScheduler.scheduleNextTick(context)
    }

    override fun onDisabled(context: Context) {
        AlarmScheduler.cancel(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // others; custom actions fall through to the check below.
        super.onReceive(context, intent)
        val action = intent.action
        if (action == AlarmScheduler.ACTION_TICK || action == Intent.ACTION_BOOT_COMPLETED) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, WordClockWidgetProvider::class.java))
            for (id in ids) updateWidget(context, mgr, id)
            // Rescheduling after every tick keeps the alarm chain alive, and the boot case
            // restarts it because scheduled alarms do not survive a reboot.
            AlarmScheduler.scheduleNextTick(context)
        }
    }

    companion object {
        private fun isCompact(appWidgetManager: AppWidgetManager, appWidgetId: Int): Boolean {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // If the host has not reported a size, these defaults apply and give the non-compact
            // layout.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60)
            // Either dimension alone is enough: a 110 by 40 dp widget is compact because 40 is
            // below 45.
            return minWidth < 90 || minHeight < 45
        }

        /** Renders the widget text to an ARGB_8888 Bitmap. */
        private fun renderTextBitmap(
            context: Context,
            text: String,
            typeface: Typeface,
            textColor: Int,
            textSizeSp: Float
        ): Bitmap {
            val dm = context.resources.displayMetrics
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                // The size is scaled by scaledDensity, so the text follows the user's font-size
                // setting.
                textSize = textSizeSp * dm.scaledDensity
                color = textColor
            }
            val padding = (8 * dm.density).toInt()
            val textWidth = paint.measureText(text)
            val fm = paint.fontMetrics
            val textHeight = fm.descent - fm.ascent
            // With 100 px of text at density 2, the padding is 16 px per side, so the width is
            // 132. The minimum of 1 covers an empty string, since createBitmap rejects a zero
            // size.
            val bmpW = (textWidth + padding * 2).roundToInt().coerceAtLeast(1)
            val bmpH = (textHeight + padding * 2).roundToInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
            // Ascent is negative, so a baseline at padding minus ascent puts the tallest glyphs
            // just below the top padding.
            Canvas(bitmap).drawText(text, padding.toFloat(), padding - fm.ascent, paint)
            return bitmap
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val s = WidgetPrefs.load(context, appWidgetId)
            val compact = isCompact(appWidgetManager, appWidgetId)

            // 1. Show a loading placeholder first
            val views = RemoteViews(context.packageName, R.layout.widget_loading)
            // The placeholder is shown at once and is replaced when the final layout is pushed at
            // the end of this method.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // 2. Build the actual widget content
            val finalViews = RemoteViews(context.packageName, R.layout.widget_generic)

            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)

            val phrase = if (compact) {
                String.format("%02d:%02d", hour, minute)
            } else {
                buildPhrase(hour, minute, s.phraseStyle)
            }

            val typeface = if (compact) Typeface.SANS_SERIF else typefaceForFontId(context, s.fontId)
            val textSize = if (compact) 14f else s.fontSizeSp.toFloat()

            finalViews.setImageViewBitmap(
                R.id.widget_text,
                renderTextBitmap(context, phrase, typeface, s.textColor, textSize)
            )

            // Apply Colors (Alpha handled here)
            val bgWithAlpha = withAlpha(s.bgColor, s.bgAlpha)
            finalViews.setInt(R.id.widget_root, "setBackgroundColor", bgWithAlpha)

            // Label
            if (s.label.isNotBlank()) {
                finalViews.setTextViewText(R.id.widget_label, s.label)
                finalViews.setViewVisibility(R.id.widget_label, View.VISIBLE)
            } else {
                finalViews.setViewVisibility(R.id.widget_label, View.GONE)
            }

            val configIntent = Intent(context, WidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget id as the request code gives each instance its own PendingIntent,
            // so FLAG_UPDATE_CURRENT cannot overwrite another widget's id extra.
            val configPending = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            finalViews.setOnClickPendingIntent(R.id.widget_settings_btn, configPending)
            finalViews.setOnClickPendingIntent(R.id.widget_root, configPending)

            appWidgetManager.updateAppWidget(appWidgetId, finalViews)
        }

        private fun withAlpha(color: Int, alphaPercent: Int): Int {
            // The percentage is clamped and mapped to 0..255. For example, 50 gives 127.5, which
            // rounds to 128.
            val a = (alphaPercent.coerceIn(0, 100) * 255 / 100.0).roundToInt()
            // Any alpha already in the stored color is dropped and replaced by the computed one.
            return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
        }
    }
}
