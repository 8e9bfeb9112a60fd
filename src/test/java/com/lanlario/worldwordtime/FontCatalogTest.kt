/*
 * Checks the mapping from font ids to faces. Ids 0 to 3 give Android's system typefaces, ids 4 to
 * 7 give bundled fonts, and any other id falls back to sans-serif. It also checks that the Compose
 * preview families in FONT_OPTIONS follow the same ids.
 */
package com.lanlario.worldwordtime

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Paint measure text with real font data, which the width comparison
 * below needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontCatalogTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The width of a fixed sample string at 100px text size, used only to tell faces apart.
     */
    private fun width(typeface: Typeface) =
        Paint().apply { this.typeface = typeface; textSize = 100f }.measureText("World Word Time")

    @Test
    fun bundledFontsLoadForIdsFourToSeven() {
        // Each bundled font measures differently from the others and from the default typeface,
        // which a failed load would fall back to.
        val widths = (4..7).map { width(typefaceForFontId(app, it)) } + width(Typeface.DEFAULT)
        // Four bundled widths plus the default width must all be different, so the set has exactly
        // 5 entries.
        assertEquals(5, widths.toSet().size)
    }

    @Test
    fun systemFamiliesForIdsZeroToThreeAndSansSerifForUnknownIds() {
        assertSame(Typeface.SANS_SERIF, typefaceForFontId(app, 0))
        assertSame(Typeface.SERIF, typefaceForFontId(app, 1))
        assertSame(Typeface.MONOSPACE, typefaceForFontId(app, 2))
        // assertEquals is used here instead of assertSame, since Typeface.create may return a new
        // object for the condensed family.
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL), typefaceForFontId(app, 3))
        assertSame(Typeface.SANS_SERIF, typefaceForFontId(app, 42))
    }

    @Test
    fun previewFamiliesFollowTheFontIds() {
        // The ids must run 0 to 7 in order, so an id can be used directly as an index into
        // FONT_OPTIONS, as the next line does.
        assertEquals((0..7).toList(), FONT_OPTIONS.map { it.id })
        assertEquals(FONT_OPTIONS[4].previewFamily, fontFamilyForId(4))
        assertNotEquals(FontFamily.SansSerif, fontFamilyForId(4))
        // An unknown id such as 42 falls back to FontFamily.SansSerif, as typefaceForFontId does.
        assertEquals(FontFamily.SansSerif, fontFamilyForId(42))
    }
}
