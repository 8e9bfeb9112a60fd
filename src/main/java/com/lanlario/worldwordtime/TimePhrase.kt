/*
 * Turns a 24-hour time into an English phrase, either relative to the hour ("quarter past three")
 * or read as numbers ("three forty five"). buildPhrase first truncates the minutes to a
 * five-minute step and maps the hour into 1..12. It then picks a fixed phrase or builds one from
 * the word tables through hourWord and numberWord.
 */
package com.lanlario.worldwordtime

/**
 * hourWord reduces its input modulo 12, so hour 12 reads index 0, which is twelve.
 */
private val HOUR_WORDS = arrayOf(
    "twelve", "one", "two", "three", "four", "five", "six",
    "seven", "eight", "nine", "ten", "eleven", "twelve"
)
private val ONES = arrayOf(
    "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
    "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
    "eighteen", "nineteen"
)
private val TENS = arrayOf("", "", "twenty", "thirty", "forty", "fifty")

/**
 * Covers 0..59: 45 gives TENS[4] plus ONES[5], "forty five"; 40 leaves out the ones word.
 */
private fun numberWord(n: Int): String = when {
    n < 20 -> ONES[n]
    else -> TENS[n / 10] + if (n % 10 != 0) " ${ONES[n % 10]}" else ""
}

private fun hourWord(h12: Int): String = HOUR_WORDS[h12 % 12]

// ---- Phrase building --------------------------------------------------------

fun buildPhrase(hour24: Int, minute: Int, style: PhraseStyle): String {
    // Truncates rather than rounds: 14:37 gives 35, which RELATIVE reads as "twenty five to
    // three".
    val m = (minute / 5) * 5 // round down to a 5-minute step
    val h12 = if (hour24 % 12 == 0) 12 else hour24 % 12
    return when (style) {
        PhraseStyle.RELATIVE -> when (m) {
            0 -> "${hourWord(h12)} o'clock"
            5 -> "five past ${hourWord(h12)}"
            10 -> "ten past ${hourWord(h12)}"
            15 -> "quarter past ${hourWord(h12)}"
            20 -> "twenty past ${hourWord(h12)}"
            25 -> "twenty five past ${hourWord(h12)}"
            30 -> "half past ${hourWord(h12)}"
            else -> {
                val remaining = 60 - m
                val desc = when (remaining) {
                    5 -> "five to"; 10 -> "ten to"; 15 -> "quarter to"; 20 -> "twenty to"
                    25 -> "twenty five to"; else -> "to"
                }
                // Past the half hour the phrase names the next hour and wraps 12 to 1, so 12:40
                // becomes "twenty to one".
                val nextHour = if (h12 == 12) 1 else h12 + 1
                "$desc ${hourWord(nextHour)}"
            }
        }
        PhraseStyle.DIRECT -> when {
            m == 0 -> "${hourWord(h12)} o'clock"
            // After truncation only 5 falls in this range, giving for example "three oh five".
            m in 1..9 -> "${hourWord(h12)} oh ${numberWord(m)}"
            else -> "${hourWord(h12)} ${numberWord(m)}"
        }
    }
}
