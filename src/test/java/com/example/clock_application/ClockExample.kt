/*
 * Runs the whole app once under Robolectric and prints what it answers and shows, asserting
 * nothing. launchFromLauncher gives the activity whose engine holds the channel handlers, and each
 * channel is called once through that engine's messenger. A widget is placed next, and then a
 * wallpaper engine is shown and its drawn texts are read. The preferences call has to come first:
 * it writes the shared preferences that the widget and wallpaper read later, so the 12-hour form
 * and the colours sent here show up in what is printed.
 */
package com.example.clock_application

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): launches the app under Robolectric as Android would, calls each channel as
 * the Dart side would, places the widget and shows the wallpaper, and prints what each one answers or
 * shows. Its name keeps `mvn test` from running it as a test.
 */
@RunWith(RobolectricTestRunner::class)
class ClockExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val activity = launchFromLauncher()
        val messenger = activity.engine.dartExecutor.binaryMessenger
        // Each channel name is this prefix plus its own suffix. A name with no registered handler
        // answers notImplemented.
        val channel = "com.example.clock_application/"
        // Colours are ARGB values passed as Long, because the handler keeps a Long as a Long.
        // 0xFF00FF00 is opaque green text on opaque black.
        val settings = mapOf("timeFormat" to false, "fontColor" to 0xFF00FF00L, "backgroundColor" to 0xFF000000L)
        println("preferences: " + messenger.send(channel + "preferences", "updatePreferences", settings))
        println("weather: " + messenger.send(channel + "weather", "updateWeather", mapOf("weather" to "Sunny 21°C")))
        println("alarm: " + messenger.send(channel + "alarm_channel", "ALARM_TRIGGERED"))
        println("live wallpaper: " + messenger.send(channel + "live_wallpaper", "setLiveWallpaper"))
        println("volume panel: " + messenger.send(channel + "volume_panel", "showVolumePanel"))

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.getViewFor(widgets.createWidget(HugeDigitalClockWidget::class.java, R.layout.huge_digital_clock_widget))
        // The !! fails at once if the layout lacks one of these ids. The filter drops views that
        // are not VISIBLE, so AM/PM is printed only because timeFormat is false here.
        val shown = listOf(R.id.widget_hour, R.id.widget_minute, R.id.widget_second, R.id.widget_ampm, R.id.widget_date, R.id.widget_weather)
            .map { widget.findViewById<TextView>(it)!! }.filter { it.visibility == TextView.VISIBLE }
        println("widget shows: " + shown.joinToString(" | ") { it.text })

        // setupService runs the service's onCreate before onCreateEngine is called.
        val service = Robolectric.setupService(LiveWallpaperService::class.java)
        val drawn = drawnTexts(showWallpaper(service.onCreateEngine()))
        println("wallpaper draws: " + drawn.joinToString(" | ") { it.text })
    }
}
