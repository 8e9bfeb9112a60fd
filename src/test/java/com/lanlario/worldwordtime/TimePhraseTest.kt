/*
 * Checks buildPhrase, which turns a 24-hour time into English words in either phrase style.
 */
package com.lanlario.worldwordtime

import org.junit.Assert.assertEquals
import org.junit.Test

class TimePhraseTest {

    private fun relative(h: Int, m: Int) = buildPhrase(h, m, PhraseStyle.RELATIVE)
    private fun direct(h: Int, m: Int) = buildPhrase(h, m, PhraseStyle.DIRECT)

    /**
     * Minutes round down to a multiple of five. From 35 up, the phrase counts to the next hour.
     * Hours use a 12-hour face, so 0 and 12 both read "twelve". For example, 23:55 becomes "five
     * to" plus hour 0, which reads as "twelve".
     */
    @Test
    fun relativeRoundsDownToFiveMinutesAndCountsToTheNextHour() {
        assertEquals("twenty five to four", relative(15, 35))
        assertEquals("quarter past three", relative(15, 19))
        assertEquals("half past three", relative(3, 30))
        assertEquals("five to eight", relative(7, 58))
        assertEquals("twelve o'clock", relative(0, 4))
        assertEquals("twelve o'clock", relative(12, 0))
        assertEquals("quarter to one", relative(12, 45))
        assertEquals("five to twelve", relative(23, 55))
    }

    /**
     * Minutes are still rounded down to five, so 15:09 reads "three oh five". A single-digit
     * result is read with "oh", and zero minutes give "o'clock".
     */
    @Test
    fun directReadsTheMinutesAsANumber() {
        assertEquals("three oh five", direct(15, 9))
        assertEquals("three o'clock", direct(3, 0))
        assertEquals("three forty five", direct(3, 45))
        assertEquals("twelve fifteen", direct(0, 15))
    }
}
