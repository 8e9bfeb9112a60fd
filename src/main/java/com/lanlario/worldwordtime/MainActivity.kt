/*
 * Hosts the app's single screen. It checks which word-clock widgets are placed and whether the app
 * is exempt from battery optimizations, then renders HomeScreen with those two values. HomeScreen
 * holds no state of its own, so each button calls back into the activity. The activity then asks
 * the launcher to pin a widget, opens WidgetConfigActivity for one widget id, or opens the system
 * battery-exemption request. The placed ids and the exemption flag are read at first composition
 * and again only when the refresh callback runs.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {

    /**
     * Returns the ids of every placed WordClockWidgetProvider instance; an empty list hides the
     * whole widget section of HomeScreen.
     */
    private fun boundWidgetIds(): List<Int> {
        val mgr = getSystemService(AppWidgetManager::class.java)
        val cn = ComponentName(this, WordClockWidgetProvider::class.java)
        return mgr.getAppWidgetIds(cn).toList()
    }

    /**
     * True when the system exempts this package from battery optimizations; false makes HomeScreen
     * show the warning card.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val ctx = LocalContext.current
            // Dynamic colors need Android 12 (API 31, S); older versions fall back to the theme's
            // default color scheme.
            val scheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isSystemInDarkTheme()) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
            } else MaterialTheme.colorScheme

            // Both values are remembered from the first composition and change only in the refresh
            // lambda below, so pinning a widget or granting the exemption shows up only after the
            // user taps refresh or the activity is recreated.
            var widgetIds by remember { mutableStateOf(boundWidgetIds()) }
            var batteryOk by remember { mutableStateOf(isIgnoringBatteryOptimizations()) }
            MaterialTheme(colorScheme = scheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Callbacks go positionally as add widget, open settings for an id, fix
                    // battery, refresh; the refresh lambda writes both state variables, which
                    // recomposes HomeScreen.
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
        if (mgr.isRequestPinAppWidgetSupported) {
            // With null extras and a null callback the launcher shows its own confirmation, and
            // the app gets no notice of whether the widget was actually placed.
            mgr.requestPinAppWidget(provider, null, null)
        }
    }

    private fun openWidgetSettings(appWidgetId: Int) {
        // The widget id extra tells WidgetConfigActivity which placed widget to edit.
        val intent = Intent(this, WidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        startActivity(intent)
    }

    private fun requestIgnoreBatteryOptimizations() {
        // The package: URI names this app, so the system dialog asks about exempting this package
        // only.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        startActivity(intent)
    }
}

/**
 * Everything shown comes from the parameters and every action leaves through a callback, so the
 * caller owns re-reading the data.
 */
@Composable
fun HomeScreen(
    widgetIds: List<Int>,
    batteryOk: Boolean,
    onAddWidget: () -> Unit,
    onOpenWidgetSettings: (Int) -> Unit,
    onFixBattery: () -> Unit,
    onRefresh: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(
                text = "World Word Clock",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text("Aggiungi l'orologio alla tua Schermata Home.")
        }

        // Avviso ottimizzazione batteria (problema Xiaomi/Huawei)
        if (!batteryOk) {
            // Shown only while the app is not exempt; after the user grants the exemption the card
            // stays until onRefresh re-reads the flag.
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Ottimizzazione batteria attiva",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Padding on an empty Spacer applies on both sides, so this gap is 8dp and
                        // the one below is 12dp.
                        Spacer(Modifier.padding(4.dp))
                        Text(
                            text = "Su alcuni telefoni (Xiaomi, Huawei...) questo può ritardare " +
                                "l'aggiornamento del widget. Disattivala per orari sempre precisi.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.padding(6.dp))
                        Button(onClick = onFixBattery) { Text("Disattiva ottimizzazione") }
                    }
                }
            }
        }

        item {
            Button(
                onClick = onAddWidget,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Aggiungi widget alla Home") }
        }

        // With no placed widgets the header is hidden too, so the refresh button appears only once
        // at least one id has been read.
        if (widgetIds.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("I tuoi widget", style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(onClick = onRefresh) { Text("Aggiorna") }
                }
            }
            // One card per id, in the order AppWidgetManager returned them; with no key given,
            // items are identified by position.
            items(widgetIds) { id ->
                WidgetItem(widgetId = id, onSettings = { onOpenWidgetSettings(id) })
            }
        }
    }
}

/** One placed widget: its id and a button that opens its settings. */
@Composable
fun WidgetItem(widgetId: Int, onSettings: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Widget #$widgetId", style = MaterialTheme.typography.bodyLarge)
            OutlinedButton(onClick = onSettings) { Text("Impostazioni") }
        }
    }
}
