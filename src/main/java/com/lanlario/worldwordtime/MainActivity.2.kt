package com.lanlario.worldwordtime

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless screen: every action goes out through a callback, and the battery card shows only when
 * batteryOk is false.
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
        // The title and subtitle share one item, so the 16dp spacing between items does not
        // separate them.
        item {
            Text(
                text = "World Word Clock",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text("Aggiungi l'orologio alla tua Schermata Home.")
        }

        // Avviso ottimizzazione batteria (problema Xiaomi/Huawei)
        if (!batteryOk) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Ottimizzazione batteria attiva",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // An empty Spacer with padding(4.dp) takes 4dp on each side, so it leaves
                        // an 8dp gap here.
                        Spacer(Modifier.padding(4.dp))
                        Text(
                            text = "Su alcuni telefoni (Xiaomi, Huawei...) questo può ritardare " +
                                "l'aggiornamento del widget. Disattivala per orari sempre precisi.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Same rule as above: padding(6.dp) leaves a 12dp gap before the button.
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

        // With no widget ids, the header and the refresh button are hidden too.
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
            // Each row's lambda captures its own id, so settings always open for the widget that
            // was tapped.
            items(widgetIds) { id ->
                WidgetItem(widgetId = id, onSettings = { onOpenWidgetSettings(id) })
            }
        }
    }
}
