/*
 * Hosts the Flutter UI and registers five method channels on its engine. They let Dart store
 * settings and weather text in the "ClockAppPreferences" file that LiveWallpaperService reads,
 * bring this activity forward for an alarm, open the system live-wallpaper picker for the clock
 * wallpaper, and show the system volume panel. Each handler answers unknown method names with
 * notImplemented.
 */
package com.example.clock_application

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * These channel names must match the strings used on the Dart side exactly, or calls go
     * unanswered.
     */
    private val preferencesChannel = "com.example.clock_application/preferences"
    private val weatherChannel = "com.example.clock_application/weather"
    private val volumePanelChannel = "com.example.clock_application/volume_panel"
    private val alarmChannel = "com.example.clock_application/alarm_channel"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.d("MainActivity", "Configuring Flutter engine and setting up method channels.")

        // Preferences channel handler
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, preferencesChannel).setMethodCallHandler { call, result ->
            Log.d("MainActivity", "Preferences channel invoked: ${call.method}")
            when (call.method) {
                "updatePreferences" -> {
                    // success is returned even when the arguments are not a map, because
                    // savePreferences only logs that case.
                    savePreferences(call.arguments)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Weather channel handler
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, weatherChannel).setMethodCallHandler { call, result ->
            Log.d("MainActivity", "Weather channel invoked: ${call.method}")
            when (call.method) {
                "updateWeather" -> {
                    saveWeather(call.arguments)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Alarm channel handler
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, alarmChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "ALARM_TRIGGERED" -> {
                    try {
                        val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                            // NEW_TASK allows the start outside a normal launch, and CLEAR_TOP
                            // removes any activities stacked above an existing instance of this
                            // activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP

                            // The action travels with the intent, so the started activity can read
                            // "ALARM_TRIGGERED" from it.
                            action = "ALARM_TRIGGERED"
                        }
                        this@MainActivity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error launching alarm activity: ${e.message}")
                        result.error("LAUNCH_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Wallpaper channel handler
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.example.clock_application/live_wallpaper"
        ).setMethodCallHandler { call, result ->
            if (call.method == "setLiveWallpaper") {
                try {
                    WallpaperManager.getInstance(this)
                    // This opens the system preview for LiveWallpaperService; the user still has
                    // to confirm. The success string is returned once the preview starts, not once
                    // the wallpaper is applied.
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(this, LiveWallpaperService::class.java)
                    )
                    startActivity(intent)
                    result.success("Live wallpaper set successfully!")
                } catch (e: Exception) {
                    result.error("ERROR", e.localizedMessage, null)
                }
            } else {
                result.notImplemented()
            }
        }

        // Volume panel channel handler
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, volumePanelChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "showVolumePanel" -> {
                    val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                    // ADJUST_SAME leaves the volume unchanged, while FLAG_SHOW_UI makes the system
                    // show its volume panel.
                    audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Copies each map entry into the preferences by its runtime type. Keys are cast to String, and
     * values of other types, such as Double, List or null, are skipped. A Dart int too large for
     * Int, such as the color 0xFFFFFFFF, arrives as Long and is stored with putLong, which matches
     * the wallpaper's getLong reads.
     */
    private fun savePreferences(arguments: Any?) {
        if (arguments is Map<*, *>) {
            val sharedPref = getSharedPreferences("ClockAppPreferences", MODE_PRIVATE)
            val editor = sharedPref.edit()
            arguments.forEach { (entryKey, value) ->
                val key = entryKey as String
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is String -> editor.putString(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Long -> editor.putLong(key, value)
                    is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
            // apply writes asynchronously, and keys absent from the map keep their previous
            // values.
            editor.apply()
            Log.d("MainActivity", "Preferences updated successfully: $arguments")
        } else {
            Log.e("MainActivity", "Invalid arguments for updating preferences: $arguments")
        }
    }

    /**
     * Reads only the "weather" entry and stores it under "weatherData". Other entries are ignored,
     * and a missing or non-string value is logged without saving anything.
     */
    private fun saveWeather(arguments: Any?) {
        if (arguments is Map<*, *>) {
            val weatherData = arguments["weather"] as? String
            if (weatherData != null) {
                Log.d("MainActivity", "Received weather update: $weatherData") // Log received data
                val sharedPref = getSharedPreferences("ClockAppPreferences", MODE_PRIVATE)
                with(sharedPref.edit()) {
                    putString("weatherData", weatherData)  // Save weather data
                    apply()
                }
                Log.d("MainActivity", "Weather data saved to SharedPreferences: $weatherData") // Log saved data
            } else {
                Log.e("MainActivity", "Weather key is missing or invalid in arguments: $arguments")
            }
        } else {
            Log.e("MainActivity", "Invalid arguments for weather update: $arguments")
        }
    }
}
