/*
 * Holds one widget's appearance options as an immutable value, with defaults that match the
 * fallbacks WidgetPrefs.load uses for missing keys.
 */
package com.lanlario.worldwordtime

import android.graphics.Color

data class WidgetSettings(
    val fontId: Int = 0,
    val textColor: Int = Color.WHITE,
    val bgColor: Int = Color.BLACK,
    val bgAlpha: Int = 60,
    val phraseStyle: PhraseStyle = PhraseStyle.RELATIVE,
    val fontSizeSp: Int = 20,
    val label: String = "",
)
