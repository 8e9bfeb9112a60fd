package com.lanlario.worldwordtime

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {

    private fun boundWidgetIds(): List<Int> {
        val mgr = getSystemService(AppWidgetManager::class.java)
        val cn = ComponentName(this, WordClockWidgetProvider::class.java)
        return mgr.getAppWidgetIds(cn).toList()
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val ctx = LocalContext.current
            // Dynamic colour needs Android 12 (API 31); older devices keep the default Material
            // scheme.
            val scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isSystemInDarkTheme()) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
            } else MaterialTheme.colorScheme

            // Both values are read once and kept across recompositions. They change only when the
            // refresh callback passed to HomeScreen re-reads them, so returning from settings
            // shows stale state until then.
            var widgetIds by remember { mutableStateOf(boundWidgetIds()) }
            var batteryOk by remember { mutableStateOf(isIgnoringBatteryOptimizations()) }
            MaterialTheme(colorScheme = scheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    HomeScreen(
                        widgetIds,
                        batteryOk,
                        { requestPinWidget() },
                        { id -> openWidgetSettings(id) },
                        { requestIgnoreBatteryOptimizations() },
                        { widgetIds = boundWidgetIds(); batteryOk = isIgnoringBatteryOptimizations() },
                    )
                }
            }
        }
    }

    /** Ask the launcher to pin a widget, if it supports pinning. */
    private fun requestPinWidget() {
        val mgr = getSystemService(AppWidgetManager::class.java)
        val provider = ComponentName(this, WordClockWidgetProvider::class.java)
        // Launchers without pin support get no request, and the user gets no feedback from this
        // method.
        if (mgr.isRequestPinAppWidgetSupported) {
            mgr.requestPinAppWidget(provider, null, null)
        }
    }

    private fun openWidgetSettings(appWidgetId: Int) {
        // The config screen finds out which widget to edit from this extra.
        val intent = Intent(this, WidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        startActivity(intent)
    }

    private fun requestIgnoreBatteryOptimizations() {
        // This action needs a "package:" URI naming the app, or the system dialog has no target.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        startActivity(intent)
    }
}
