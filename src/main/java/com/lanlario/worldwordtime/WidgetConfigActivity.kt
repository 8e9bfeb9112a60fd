/*
 * Lets the user configure one home-screen widget instance when the launcher opens this activity
 * with a widget id, then stores the choices and completes placement. onCreate reads the id,
 * presets a cancelled result, loads the stored settings as starting values and shows ConfigScreen.
 * ConfigScreen keeps each choice in Compose state and renders a live preview. Pressing save builds
 * a WidgetSettings and hands it to saveAndFinish, which persists it through WidgetPrefs, redraws
 * the widget, schedules the next tick and returns RESULT_OK with the id. The hex text fields and
 * the swatch rows edit the same colour state and are kept in step with each other.
 */
package com.lanlario.worldwordtime

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

class WidgetConfigActivity : ComponentActivity() {

    /**
     * Starts invalid so that a launch without the widget id extra can be detected and the activity
     * closed.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing intent, missing extras or missing key all fall back to INVALID_APPWIDGET_ID,
        // through the getInt default or the elvis operator.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If user backs out, remove the half-created widget
        setResult(RESULT_CANCELED)

        // With no valid id there is nothing to configure or return, so the activity ends with the
        // cancelled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // For a fresh id no keys exist yet, so this yields WidgetPrefs defaults; it is read once,
        // before setContent, so recompositions do not reload it.
        val initialSettings = WidgetPrefs.load(this, appWidgetId)

        setContent {
            val context = LocalContext.current
            // Dynamic colour schemes need Android 12 (API 31, S); older devices keep whatever
            // scheme MaterialTheme already provides.
            val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isSystemInDarkTheme()) dynamicDarkColorScheme(context)
                else dynamicLightColorScheme(context)
            } else {
                MaterialTheme.colorScheme
            }
            MaterialTheme(colorScheme = colorScheme) {
                Surface {
                    ConfigScreen(
                        initial = initialSettings,
                        onSave = ::saveAndFinish,
                    )
                }
            }
        }
    }

    /**
     * The settings are stored before WordClockWidgetProvider.updateWidget is called for this id.
     * Then the result carrying the same id replaces the cancelled one set in onCreate, and only
     * after that does the activity finish.
     */
    private fun saveAndFinish(settings: WidgetSettings) {
        // Save config for this widget
        WidgetPrefs.save(this, appWidgetId, settings)

        // Immediately update the widget
        val manager = AppWidgetManager.getInstance(this)
        WordClockWidgetProvider.updateWidget(this, manager, appWidgetId)

        // Ensure alarm is running
        AlarmScheduler.scheduleNextTick(this)

        // Return RESULT_OK to complete widget placement
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Replaces the RESULT_CANCELED set in onCreate; the extra carries the same id the launcher
        // supplied.
        setResult(RESULT_OK, resultValue)
        finish()
    }
}

/**
 * Each setting lives in its own remembered state seeded from initial, so edits exist only in
 * memory until Salva calls onSave with a new WidgetSettings, and leaving without saving discards
 * them. Because remember has no key, a different initial passed after the first composition has no
 * effect.
 */
@Composable
fun ConfigScreen(initial: WidgetSettings, onSave: (WidgetSettings) -> Unit) {
    var fontId by remember { mutableIntStateOf(initial.fontId) }
    var textColor by remember { mutableIntStateOf(initial.textColor) }
    var bgColor by remember { mutableIntStateOf(initial.bgColor) }
    var bgAlpha by remember { mutableIntStateOf(initial.bgAlpha) }
    var fontSize by remember { mutableIntStateOf(initial.fontSizeSp) }
    var label by remember { mutableStateOf(initial.label) }
    // The phrase style is held as a Boolean for the Switch: true means RELATIVE and false means
    // DIRECT, and it is mapped back to the enum for both the preview and the save.
    var relativeStyle by remember { mutableStateOf(initial.phraseStyle == PhraseStyle.RELATIVE) }

    // Campi hex liberi: consentono qualsiasi colore, complementando gli swatch
    var textHexInput by remember { mutableStateOf(colorToHex(initial.textColor)) }
    // The error flags only drive isError on the text fields; an invalid hex entry leaves the last
    // valid colour in effect.
    var textHexError by remember { mutableStateOf(false) }
    var bgHexInput by remember { mutableStateOf(colorToHex(initial.bgColor)) }
    var bgHexError by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("Anteprima", style = MaterialTheme.typography.labelLarge)
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(withAlphaPreview(bgColor, bgAlpha)), RoundedCornerShape(12.dp))
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The time is captured when this item is first composed and then kept, so the
                // preview phrase does not advance with the clock while it stays on screen;
                // buildPhrase receives the 24-hour hour and the minute.
                val now = remember { Calendar.getInstance() }
                val preview = buildPhrase(
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                    if (relativeStyle) PhraseStyle.RELATIVE else PhraseStyle.DIRECT
                )
                Text(
                    text = preview, color = Color(textColor),
                    fontSize = fontSize.sp, fontFamily = fontFamilyForId(fontId)
                )
            }
        }

        item {
            Text("Nome widget (opzionale)", style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(
                value = label,
                onValueChange = { if (it.length <= 20) label = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("es. Milano, Casa, Ufficio...") }
            )
        }

        item {
            Text("Stile frase", style = MaterialTheme.typography.labelLarge)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The left caption describes DIRECT, shown when the switch is off, and the right
                // caption describes RELATIVE, shown when it is on.
                Text("five forty five")
                Switch(checked = relativeStyle, onCheckedChange = { relativeStyle = it })
                Text("quarter to six")
            }
        }

        item {
            Text("Dimensione testo: ${fontSize}sp", style = MaterialTheme.typography.labelLarge)
            // toInt truncates the slider's float, so the size stays between 12 and 40 whole sp;
            // for example, 27.9 becomes 27.
            Slider(value = fontSize.toFloat(), onValueChange = { fontSize = it.toInt() }, valueRange = 12f..40f)
        }

        item { Text("Stile font", style = MaterialTheme.typography.labelLarge) }
        // One row per FONT_OPTIONS entry; tapping the row or its radio button sets the same id,
        // and the selection is shown by comparing ids.
        items(FONT_OPTIONS) { option ->
            Row(modifier = Modifier.fillMaxWidth().clickable { fontId = option.id }) {
                RadioButton(selected = fontId == option.id, onClick = { fontId = option.id })
                Text(option.label, fontFamily = option.previewFamily)
            }
        }

        item {
            Text("Colore testo", style = MaterialTheme.typography.labelLarge)
            // Picking a swatch also rewrites the hex field, so the field never shows a stale value
            // after a tap; colorToHex drops the alpha and keeps only #RRGGBB.
            ColorRow(selected = textColor) {
                textColor = it
                textHexInput = colorToHex(it)   // sincronizza campo hex con swatch
            }
            OutlinedTextField(
                value = textHexInput,
                onValueChange = { input ->
                    textHexInput = input
                    val parsed = parseHexColor(input)
                    textHexError = parsed == null
                    if (parsed != null) textColor = parsed
                },
                label = { Text("Hex (es. #FF0000)") },
                isError = textHexError,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        item {
            Text("Colore sfondo", style = MaterialTheme.typography.labelLarge)
            // This works like the text colour pairing; in the preview, any alpha in bgColor is
            // replaced by the bgAlpha percentage.
            ColorRow(selected = bgColor) {
                bgColor = it
                bgHexInput = colorToHex(it)
            }
            OutlinedTextField(
                value = bgHexInput,
                onValueChange = { input ->
                    bgHexInput = input
                    val parsed = parseHexColor(input)
                    bgHexError = parsed == null
                    if (parsed != null) bgColor = parsed
                },
                label = { Text("Hex (es. #1A1A2E)") },
                isError = bgHexError,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        item {
            // The percentage is stored as-is from 0 to 100; withAlphaPreview converts it to 0–255
            // only for the preview.
            Text("Trasparenza sfondo: $bgAlpha%", style = MaterialTheme.typography.labelLarge)
            Slider(
                value = bgAlpha.toFloat(),
                onValueChange = { bgAlpha = it.toInt() },
                valueRange = 0f..100f
            )
        }

        // The label is trimmed only here, so leading and trailing spaces are never stored, while
        // the 20-character limit was checked on the untrimmed text.
        item {
            Button(
                onClick = {
                    onSave(
                        WidgetSettings(
                            fontId = fontId, textColor = textColor, bgColor = bgColor,
                            bgAlpha = bgAlpha,
                            phraseStyle = if (relativeStyle) PhraseStyle.RELATIVE else PhraseStyle.DIRECT,
                            fontSizeSp = fontSize,
                            label = label.trim()
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Salva") }
        }
    }
}

/**
 * Draws each SWATCHES entry as a circle; the one equal to selected gets a 3dp primary border and
 * the rest get a 1dp gray one. The match is exact Int equality including alpha, so a colour typed
 * in hex that is not in the list highlights no swatch.
 */
@Composable
private fun ColorRow(selected: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SWATCHES.forEach { color ->
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(Color(color), CircleShape)
                    .border(
                        width = if (color == selected) 3.dp else 1.dp,
                        color = if (color == selected) MaterialTheme.colorScheme.primary else Color.Gray,
                        shape = CircleShape
                    )
                    .clickable { onSelect(color) }
            )
        }
    }
}

// Colori predefiniti selezionabili con un tocco
private val SWATCHES = listOf(
    0xFFFFFFFF.toInt(),  // bianco
    0xFF000000.toInt(),  // nero
    0xFFFFD54F.toInt(),  // giallo
    0xFF4FC3F7.toInt(),  // azzurro cielo
    0xFF81C784.toInt(),  // verde menta
    0xFFE57373.toInt(),  // rosso pastello
    0xFFBA68C8.toInt(),  // viola
    0xFFFF8A65.toInt(),  // arancio
)

// Converte hex (RRGGBB o AARRGGBB, con o senza #) in colore Android ARGB, null se non valido
private fun parseHexColor(hex: String): Int? {
    // Surrounding whitespace and one leading '#' are removed, and the length check runs before
    // parseColor, so only 6 or 8 remaining characters reach it.
    val clean = hex.trim().removePrefix("#")
    if (clean.length != 6 && clean.length != 8) return null
    return try {
        // parseColor throws on non-hex characters such as "GGGGGG", and that is turned into null;
        // six digits give an opaque colour and eight keep the given alpha.
        android.graphics.Color.parseColor("#$clean")
    } catch (_: Throwable) { null }
}

// Converte colore Android ARGB in stringa hex senza alpha (#RRGGBB)
private fun colorToHex(color: Int): String =
    "#%06X".format(0xFFFFFF and color)

// Colore con la trasparenza percentuale applicata, per l'anteprima
private fun withAlphaPreview(color: Int, alphaPercent: Int): Int {
    // Out-of-range input is clamped first and integer division truncates: 60 gives 60*255/100 =
    // 153, and 150 is clamped to 100, which gives 255.
    val a = alphaPercent.coerceIn(0, 100) * 255 / 100
    // The colour's own alpha is discarded; only its red, green and blue channels are reused.
    return android.graphics.Color.argb(a, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))
}
