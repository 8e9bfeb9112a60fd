package com.lanlario.worldwordtime

import androidx.compose.ui.text.font.FontFamily

// A small struct that bundles id, label, and the Compose FontFamily used for preview.
data class FontOption(val id: Int, val label: String, val previewFamily: FontFamily)
