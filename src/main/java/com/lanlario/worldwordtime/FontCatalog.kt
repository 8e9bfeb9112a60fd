/*
 * Turns an integer font id into a Compose FontFamily for previews or an Android Typeface for
 * rendering, with ids 0 to 7 shared by FONT_OPTIONS and typefaceForFontId. An id known to neither
 * falls back to sans-serif.
 */
package com.lanlario.worldwordtime

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.res.ResourcesCompat

/**
 * Ids here must match the branches of typefaceForFontId; id 3 previews as plain sans-serif, while
 * its Typeface is the condensed system family.
 */
val FONT_OPTIONS: List<FontOption> = listOf(
    FontOption(0, "Sans", FontFamily.SansSerif),
    FontOption(1, "Serif", FontFamily.Serif),
    FontOption(2, "Monospace", FontFamily.Monospace),
    FontOption(3, "Condensed", FontFamily.SansSerif), // placeholder preview
    FontOption(4, "Pacifico", FontFamily(Font(R.font.pacifico))),
    FontOption(5, "Anton", FontFamily(Font(R.font.anton))),
    FontOption(6, "Courier Prime", FontFamily(Font(R.font.courier_prime))),
    FontOption(7, "Caveat", FontFamily(Font(R.font.caveat))),
)

/**
 * Linear search by id, so an id missing from the list, such as 9, yields SansSerif.
 */
fun fontFamilyForId(id: Int): FontFamily =
    FONT_OPTIONS.firstOrNull { it.id == id }?.previewFamily ?: FontFamily.SansSerif

private fun Context.loadCustomFont(fontResId: Int): Typeface {
    // Tries ResourcesCompat first, then Resources.getFont, then falls back to the default typeface.
    val compatTypeface = runCatching { ResourcesCompat.getFont(applicationContext, fontResId) }
        .getOrNull()
    if (compatTypeface != null) return compatTypeface

    // Reached only when ResourcesCompat threw or returned null; a failure here also becomes null
    // and yields Typeface.DEFAULT.
    val fallback = runCatching { applicationContext.resources.getFont(fontResId) }.getOrNull()
    return fallback ?: Typeface.DEFAULT
}

/**
 * Any id outside 0 to 7, such as -1 or 8, yields SANS_SERIF.
 */
fun typefaceForFontId(context: Context, id: Int): Typeface = when (id) {
    0 -> Typeface.SANS_SERIF
    1 -> Typeface.SERIF
    2 -> Typeface.MONOSPACE
    3 -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    4 -> context.loadCustomFont(R.font.pacifico)
    5 -> context.loadCustomFont(R.font.anton)
    6 -> context.loadCustomFont(R.font.courier_prime)
    7 -> context.loadCustomFont(R.font.caveat)
    else -> Typeface.SANS_SERIF
}
