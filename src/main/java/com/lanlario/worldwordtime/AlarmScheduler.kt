package com.lanlario.worldwordtime

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

object AlarmScheduler {
    const val ACTION_TICK = "com.lanlario.worldwordtime.action.TICK"

    // Request code shared by scheduling and cancellation so both address the same PendingIntent.
    private const val REQUEST_CODE = 1001

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, WordClockWidgetProvider::class.java).apply {
            action = ACTION_TICK
        }
        // FLAG_UPDATE_CURRENT with the fixed request code makes every call reuse one
        // PendingIntent, so scheduling again replaces the pending alarm.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun nextFiveMinuteMark(): Long {
        val cal = Calendar.getInstance()
        val minute = cal.get(Calendar.MINUTE)
        // At 12:07 rem is 2, giving 12:10:02. At 12:10 rem is 0, so the next mark is 12:15:02.
        val rem = minute % 5
        // Move to the next 5-minute boundary.
        cal.add(Calendar.MINUTE, 5 - rem)
        cal.set(Calendar.SECOND, 2)     // two seconds past the boundary
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.MINUTE, 5)
        return cal.timeInMillis
    }

    // One-shot alarm aligned to the next 5-minute edge.
    fun scheduleNextTick(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake the device, and setAndAllowWhileIdle still lets the alarm fire during
        // Doze.
        am.setAndAllowWhileIdle(AlarmManager.RTC, nextFiveMinuteMark(), pending(context))
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(context))
    }
}
