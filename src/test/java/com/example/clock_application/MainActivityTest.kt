/*
 * Checks the channel handlers that MainActivity registers on its engine. Before each test the
 * activity is launched as Android would launch it. send then calls a channel through the engine's
 * messenger and gets back an Answer, whose kind and value are compared. Side effects are checked
 * through the app's shared preferences, the intents recorded by the shadow activity, the
 * wallpaper's drawn text and the AudioManager.
 */
package com.example.clock_application

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import io.flutter.embedding.engine.FlutterEngine.Answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("ClockAppPreferences", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = launchFromLauncher()
    }

    private fun send(channel: String, method: String, arguments: Any? = null) =
        activity.engine.dartExecutor.binaryMessenger.send("com.example.clock_application/$channel", method, arguments)

    @Test
    fun launchedActivityAnswersOnEachChannel() {
        // An empty map still succeeds and stores nothing.
        assertEquals("success", send("preferences", "updatePreferences", mapOf<String, Any>()).kind)
        assertEquals("success", send("weather", "updateWeather", mapOf("weather" to "Rain")).kind)
        // The alarm channel answers with the value true.
        assertEquals(Answer("success", true), send("alarm_channel", "ALARM_TRIGGERED"))
        assertEquals("success", send("live_wallpaper", "setLiveWallpaper").kind)
        assertEquals("success", send("volume_panel", "showVolumePanel").kind)
    }

    @Test
    fun preferencesKeepEachTypeAndSkipTheRest() {
        val settings = mapOf(
            "timeFormat" to false, "fontSize" to 3, "selectedFont" to "Monofonto", "scale" to 1.5f,
            "fontColor" to 0xFF00FF00L, "days" to setOf("Mon", "Tue"), "ratio" to 0.5, "weatherData" to null
        )
        assertEquals(Answer("success"), send("preferences", "updatePreferences", settings))
        // Booleans, Ints, Strings, Floats, Longs and string sets are stored with their own type.
        // The Double and the null value are skipped without any error.
        assertEquals(settings.filterKeys { it != "ratio" && it != "weatherData" }, preferences.all)
        // A Long stays a Long, so getLong reads it back unchanged.
        assertEquals(0xFF00FF00L, preferences.getLong("fontColor", 0))
    }

    @Test
    fun preferencesIgnoreNonMapsAndUnknownMethods() {
        // A list instead of a map is still answered with success, but nothing is stored.
        assertEquals(Answer("success"), send("preferences", "updatePreferences", listOf("timeFormat")))
        // Unknown methods are answered with notImplemented before their arguments are looked at.
        assertEquals(Answer("notImplemented"), send("preferences", "resetPreferences", mapOf("timeFormat" to true)))
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun weatherStoresOnlyTextAndTheWallpaperDrawsIt() {
        send("weather", "updateWeather", mapOf("weather" to 21))
        send("weather", "updateWeather", mapOf("city" to "Oslo"))
        send("weather", "updateWeather", "Snow")
        // A non-text weather value, a map without "weather", and a bare string all store nothing.
        assertTrue(preferences.all.isEmpty())
        send("weather", "updateWeather", mapOf("weather" to "Snow -3°C"))
        val weather = drawnTexts(showWallpaper(Robolectric.setupService(LiveWallpaperService::class.java).onCreateEngine())).last()
        // The stored weather text is drawn last, 50 in from the left and 50 up from the 1920
        // bottom.
        assertEquals(listOf("Snow -3°C", 50f, 1870f), listOf(weather.text, weather.x, weather.y))
    }

    @Test
    fun alarmBringsMainActivityForward() {
        send("alarm_channel", "ALARM_TRIGGERED")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("ALARM_TRIGGERED", started.action)
        assertEquals(ComponentName(activity, MainActivity::class.java), started.component)
        // The flags must be exactly NEW_TASK plus CLEAR_TOP, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
    }

    @Test
    fun liveWallpaperOpensPreviewWithServicePreselected() {
        assertEquals(Answer("success", "Live wallpaper set successfully!"), send("live_wallpaper", "setLiveWallpaper"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.action)
        // The untyped getParcelableExtra is deprecated from API 33 on.
        @Suppress("DEPRECATION")
        val component = started.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
        assertEquals(ComponentName(activity, LiveWallpaperService::class.java), component)
    }

    @Test
    fun volumePanelKeepsTheLevel() {
        val audio = context.getSystemService(AudioManager::class.java)!!
        // Flag 0 sets the level with no system UI shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        assertEquals(Answer("success"), send("volume_panel", "showVolumePanel"))
        // Showing the panel leaves the music stream at the level it had.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
