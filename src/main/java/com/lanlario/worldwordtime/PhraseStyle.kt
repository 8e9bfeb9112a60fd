package com.lanlario.worldwordtime

/** How a time is phrased. */
enum class PhraseStyle { RELATIVE, DIRECT }
