/*
 * Persists one WidgetSettings per widget id in a single private SharedPreferences file, with each
 * field under its own key suffixed by the id. load fills absent keys with the same defaults as the
 * WidgetSettings constructor, save writes all seven keys through one editor, and delete removes
 * those same seven keys. The key strings must stay identical across all three methods.
 */
package com.lanlario.worldwordtime

import android.content.Context
import android.graphics.Color

object WidgetPrefs {

    private const val PREFS_NAME = "widget_prefs"

    /**
     * A stored phrase style that is missing or no longer matches an enum name falls back to
     * RELATIVE, because the valueOf exception is caught.
     */
    fun load(context: Context, appWidgetId: Int): WidgetSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return WidgetSettings(
            fontId = prefs.getInt("font_$appWidgetId", 0),
            textColor = prefs.getInt("text_color_$appWidgetId", Color.WHITE),
            bgColor = prefs.getInt("bg_color_$appWidgetId", Color.BLACK),
            bgAlpha = prefs.getInt("bg_alpha_$appWidgetId", 60),
            phraseStyle = prefs.getString("phrase_style_$appWidgetId", null)
                ?.let { runCatching { PhraseStyle.valueOf(it) }.getOrNull() }
                ?: PhraseStyle.RELATIVE,
            fontSizeSp = prefs.getInt("font_size_$appWidgetId", 20),
            label = prefs.getString("label_$appWidgetId", "") ?: "",
        )
    }

    fun save(context: Context, appWidgetId: Int, settings: WidgetSettings) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // load right after save in the same process sees the new values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("font_$appWidgetId", settings.fontId)
            .putInt("text_color_$appWidgetId", settings.textColor)
            .putInt("bg_color_$appWidgetId", settings.bgColor)
            .putInt("bg_alpha_$appWidgetId", settings.bgAlpha)
            .putString("phrase_style_$appWidgetId", settings.phraseStyle.name)
            .putInt("font_size_$appWidgetId", settings.fontSizeSp)
            .putString("label_$appWidgetId", settings.label)
            .apply()
    }

    /**
     * Removes only this id's keys; entries for other widgets in the same file are untouched.
     */
    fun delete(context: Context, appWidgetId: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("font_$appWidgetId")
            .remove("text_color_$appWidgetId")
            .remove("bg_color_$appWidgetId")
            .remove("bg_alpha_$appWidgetId")
            .remove("phrase_style_$appWidgetId")
            .remove("font_size_$appWidgetId")
            .remove("label_$appWidgetId")
            .apply()
    }
}
