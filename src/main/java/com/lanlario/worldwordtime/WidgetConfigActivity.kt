package com.lanlario.worldwordtime

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.platform.LocalContext

class WidgetConfigActivity : ComponentActivity() {

    /**
     * Stays INVALID until the launching intent provides an id, so a missing id is caught below.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The extras may be absent; both the null chain and a missing key give
        // INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If user backs out, remove the half-created widget
        setResult(RESULT_CANCELED)

        // With no widget to configure, finish at once; the RESULT_CANCELED set above is what gets
        // returned.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val initialSettings = WidgetPrefs.load(this, appWidgetId)

        setContent {
            val context = LocalContext.current
            // Dynamic colors exist only from Android 12 (S); older versions use the default
            // Material scheme.
            val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isSystemInDarkTheme()) dynamicDarkColorScheme(context)
                else dynamicLightColorScheme(context)
            } else {
                MaterialTheme.colorScheme
            }
            MaterialTheme(colorScheme = colorScheme) {
                Surface {
                    ConfigScreen(
                        initialSettings = initialSettings,
                        onConfirm = ::saveAndFinish,
                    )
                }
            }
        }
    }

    private fun saveAndFinish(settings: WidgetSettings) {
        // Save config for this widget
        WidgetPrefs.save(this, appWidgetId, settings)

        // Immediately update the widget
        val manager = AppWidgetManager.getInstance(this)
        // apply() in save updates the in-memory preferences at once, so a load made here sees the
        // new settings.
        WordClockWidgetProvider.updateWidget(this, manager, appWidgetId)

        // Ensure alarm is running
        AlarmScheduler.scheduleNextTick(this)

        // Return RESULT_OK to complete widget placement
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The result must carry the widget id or the placement is not completed.
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
