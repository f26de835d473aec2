package com.example.clock_application

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask

/**
 * Home screen widget provider for the huge digital clock.
 *
 * This widget displays a large digital clock with hours, minutes,
 * seconds, AM/PM, date, and a weather line.
 * The clock updates every second using a Handler and Runnable.
 *
 * Features:
 * - Real-time clock updates
 * - Customizable time format (12/24 hour)
 * - Date display with customizable format
 * - Background color or image support
 *
 */
class HugeDigitalClockWidget : AppWidgetProvider() {

    /**
     * Loads a bitmap from a URI or URL.
     * 
     * Supports:
     * - Content URIs (content://)
     * - File URIs (file://)
     * - HTTP/HTTPS URLs (http://, https://)
     * 
     * @param uriString The URI string to load from
     * @return Loaded bitmap, or null if loading fails
     */
    fun loadBitmap(uriString: String): Bitmap? {
        // Any failure while opening or decoding, including network errors, yields null, and
        // callers then fall back to the background color.
        return try {
            when {
                uriString.startsWith("content://") || uriString.startsWith("file://") -> {
                    val uri = Uri.parse(uriString)
                    // This uses the stored context field rather than a parameter, so it only
                    // resolves content while onUpdate or onEnabled has set it.
                    context?.contentResolver?.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                uriString.startsWith("http://") || uriString.startsWith("https://") -> {
                    // Widget updates run on the main thread, where Android forbids network access,
                    // so the download runs on a worker thread that this call waits for.
                    FutureTask<Bitmap?> {
                        val url = URL(uriString)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.doInput = true
                        connection.connect()
                        connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    }.also { Thread(it).start() }.get()
                }
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Checks if the device is in landscape orientation.
     * 
     * @param context Application context
     * @return true if landscape, false if portrait
     */
    fun isLandscape(context: Context): Boolean {
        val configuration = context.resources.configuration
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Applies background color or image based on widget settings.
     * 
     * Handles:
     * - Background color with automatic font color adjustment
     * - Background image (portrait/landscape)
     * - Fallback to background color if image fails
     * - Color conflict detection
     * 
     * @param context Application context
     * @param sharedPref SharedPreferences containing widget settings
     * @param views RemoteViews to update
     * @param appWidgetManager AppWidgetManager instance
     * @param appWidgetId Unique identifier for this widget instance
     */
    fun applyBackground(context: Context, sharedPref: SharedPreferences, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Colors are stored as Long ARGB; toInt keeps the low 32 bits, e.g. 0xFF000000 becomes
        // -16777216. An unset fontColor is white here, as in applyFontColor.
        val fontColor = sharedPref.getLong("fontColor", 0xFFFFFFFF).toInt()
        val backgroundColor = sharedPref.getLong("backgroundColor", 0xFF000000).toInt()
        
        // When the text and background colors are equal the text would be invisible, so the widget
        // falls back to a black background with red text on every text view, including weather.
        if (backgroundColor == fontColor) {
            views.setInt(R.id.widget_root_layout, "setBackgroundColor", 0xFF000000.toInt())
            views.setTextColor(R.id.widget_hour, 0xFFFF0000.toInt())
            views.setTextColor(R.id.widget_minute, 0xFFFF0000.toInt())
            views.setTextColor(R.id.widget_second, 0xFFFF0000.toInt())
            views.setTextColor(R.id.widget_ampm, 0xFFFF0000.toInt())
            views.setTextColor(R.id.widget_date, 0xFFFF0000.toInt())
            views.setTextColor(R.id.widget_weather, 0xFFFF0000.toInt())
        } else {
            views.setInt(R.id.widget_root_layout, "setBackgroundColor", backgroundColor)
        }
        
        val isBackgroundImage = sharedPref.getBoolean("backgroundImage", false)
        if (isBackgroundImage) {
            try {
                // The orientation at update time selects which stored image key is used.
                val isLandscape = isLandscape(context)
                val imageUri = if (isLandscape) {
                    sharedPref.getString("landscapeImage", "")
                } else {
                    sharedPref.getString("portraitImage", "")
                }
                
                // A missing or empty image key for the current orientation keeps the plain
                // background color.
                if (!imageUri.isNullOrEmpty()) {
                    val bitmap = loadBitmap(imageUri)
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widget_background_image, bitmap)
                        views.setViewVisibility(R.id.widget_background_image, android.view.View.VISIBLE)
                        // The root background is made transparent so that the bitmap behind the
                        // text is not covered.
                        views.setInt(R.id.widget_root_layout, "setBackgroundColor", 0x00000000)
                    } else {
                        views.setViewVisibility(R.id.widget_background_image, android.view.View.GONE)
                        views.setInt(R.id.widget_root_layout, "setBackgroundColor", backgroundColor)
                    }
                } else {
                    views.setViewVisibility(R.id.widget_background_image, android.view.View.GONE)
                    views.setInt(R.id.widget_root_layout, "setBackgroundColor", backgroundColor)
                }
            } catch (e: Exception) {
                views.setViewVisibility(R.id.widget_background_image, android.view.View.GONE)
                // This resets the root to the stored color, which can bring back the
                // invisible-text case, so the clash check below is repeated.
                views.setInt(R.id.widget_root_layout, "setBackgroundColor", backgroundColor)
                
                if (backgroundColor == fontColor) {
                    views.setInt(R.id.widget_root_layout, "setBackgroundColor", 0xFF000000.toInt())
                    views.setTextColor(R.id.widget_hour, 0xFFFF0000.toInt())
                    views.setTextColor(R.id.widget_minute, 0xFFFF0000.toInt())
                    views.setTextColor(R.id.widget_second, 0xFFFF0000.toInt())
                    views.setTextColor(R.id.widget_ampm, 0xFFFF0000.toInt())
                    views.setTextColor(R.id.widget_date, 0xFFFF0000.toInt())
                    views.setTextColor(R.id.widget_weather, 0xFFFF0000.toInt())
                }
            }
        } else {
            views.setViewVisibility(R.id.widget_background_image, android.view.View.GONE)
        }
    }

    /**
     * Applies font color to all text views in the widget.
     * 
     * @param sharedPref SharedPreferences containing widget settings
     * @param views RemoteViews to update
     */
    fun applyFontColor(sharedPref: SharedPreferences, views: RemoteViews) {
        val fontColor = sharedPref.getLong("fontColor", 0xFFFFFFFF).toInt()
        views.setTextColor(R.id.widget_hour, fontColor)
        views.setTextColor(R.id.widget_minute, fontColor)
        views.setTextColor(R.id.widget_second, fontColor)
        views.setTextColor(R.id.widget_ampm, fontColor)
        views.setTextColor(R.id.widget_date, fontColor)
        views.setTextColor(R.id.widget_weather, fontColor)
    }

    /**
     * Loads the montserrat_regular and seven_segmented fonts and reads the
     * selected font preference. The result is not applied to the views.
     * 
     * @param context Application context
     * @param sharedPref SharedPreferences containing widget settings
     * @param views RemoteViews to update
     */
    fun loadFonts(context: Context, sharedPref: SharedPreferences, views: RemoteViews) {
        try {
            Typeface.createFromAsset(
                context.assets,
                "flutter_assets/assets/fonts/montserrat_regular.ttf"
            )
        } catch (e: Exception) {
        }
        
        try {
            Typeface.createFromAsset(
                context.assets,
                "flutter_assets/assets/fonts/seven_segmented.ttf"
            )
        } catch (e: Exception) {
        }

        val selectedFont = sharedPref.getString("selectedFont", "SevenSegmented")
        val isSegmented = selectedFont == "SevenSegmented"
    }

    /**
     * Formats the current date according to user preferences.
     * 
     * @param context Application context
     * @param sharedPref SharedPreferences containing widget settings
     * @return Formatted date string
     */
    fun formatDate(context: Context, sharedPref: SharedPreferences): String {
        val showLeadingZeros = sharedPref.getBoolean("showLeadingZerosDateFormat", false)
        val showFullDay = sharedPref.getBoolean("showFullDay", false)
        val showFullMonth = sharedPref.getBoolean("showFullMonth", false)
        val daySeperator = sharedPref.getString("daySeperator", ",") ?: ","
        val dateSeperator = sharedPref.getString("dateSeperator", ":") ?: ":"
        val dateFormat = sharedPref.getString("dateFormat", "Default") ?: "Default"
        
        val calendar = Calendar.getInstance()
        
        val dayFormat = if (showFullDay) "EEEE" else "EEE"
        val monthFormat = if (showFullMonth) "MMMM" else "MMM"
        val dayZeroFormat = if (showLeadingZeros) "dd" else "d"
        
        // Separators are inserted into the SimpleDateFormat pattern unquoted, so they must not
        // contain ASCII letters or single quotes, or they are taken as pattern syntax. With the
        // defaults the pattern is "EEE, d MMM yyyy".
        val format = when (dateFormat) {
            "Default" -> "$dayFormat$daySeperator $dayZeroFormat $monthFormat yyyy"
            "MM/DD/YYYY" -> "MM$dateSeperator$dayZeroFormat$dateSeperator" + "yyyy"
            "DD/MM/YYYY" -> "$dayZeroFormat$dateSeperator" + "MM$dateSeperator" + "yyyy"
            "YYYY/MM/DD" -> "yyyy$dateSeperator" + "MM$dateSeperator$dayZeroFormat"
            else -> "$dayFormat$daySeperator $dayZeroFormat $monthFormat yyyy"
        }
        
        // Day and month names follow the device's default locale.
        val dateFormatter = SimpleDateFormat(format, Locale.getDefault())
        return dateFormatter.format(calendar.time)
    }

    /**
     * Updates the widget with current time and preferences.
     * 
     * Updates:
     * - Time display (hours, minutes, seconds)
     * - AM/PM indicator
     * - Date display
     * - Weather placeholder text
     * - Background and colors
     * - Visibility of elements based on preferences
     * 
     * @param context Application context
     * @param appWidgetManager AppWidgetManager instance
     * @param appWidgetId Unique identifier for this widget instance
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val sharedPref = context.getSharedPreferences("ClockAppPreferences", Context.MODE_PRIVATE)
        
        // A true value in the "timeFormat" key means a 24-hour clock; true is also the default
        // when the key is unset.
        val is24Hours = sharedPref.getBoolean("timeFormat", true)
        val timeFormat = if (is24Hours) "HH:mm:ss" else "hh:mm:ss a"
        val sdf = SimpleDateFormat(timeFormat, Locale.getDefault())
        val time = sdf.format(Date())
        
        // In 12-hour mode the pattern yields a string like "07:05:09 PM", which splits into ["07",
        // "05", "09 PM"]. The marker is then removed from the seconds below and read back
        // separately.
        val timeComponents = time.split(":")
        
        val views = RemoteViews(context.packageName, R.layout.huge_digital_clock_widget)
        
        views.setTextViewText(R.id.widget_hour, timeComponents[0])
        views.setTextViewText(R.id.widget_minute, timeComponents[1])
        // Whatever marker the locale uses follows the pattern's space, so the seconds end there.
        views.setTextViewText(R.id.widget_second, if (timeComponents.size > 2) timeComponents[2].substringBefore(" ") else "")
        
        // The check for a space skips a 12-hour string that has no marker. The marker is all that
        // follows the first space, as some locales use several words.
        if (!is24Hours && time.contains(" ")) {
            val amPm = time.substringAfter(" ")
            views.setTextViewText(R.id.widget_ampm, amPm)
            views.setViewVisibility(R.id.widget_ampm, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_ampm, android.view.View.GONE)
        }
        
        val showDate = sharedPref.getBoolean("displayDate", true)
        if (showDate) {
            val formattedDate = formatDate(context, sharedPref)
            views.setTextViewText(R.id.widget_date, formattedDate)
            views.setViewVisibility(R.id.widget_date, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_date, android.view.View.GONE)
        }
        
        val showWeather = sharedPref.getBoolean("isWeatherEnabled", true)
        if (showWeather) {
            // Only placeholder text is set here; no weather value is filled in.
            views.setTextViewText(R.id.widget_weather, "Loading weather...")
            views.setViewVisibility(R.id.widget_weather, android.view.View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_weather, android.view.View.GONE)
        }
        
        loadFonts(context, sharedPref, views)
        // This order matters: applyBackground runs after applyFontColor so its red-on-black
        // override replaces the user's font color when it clashes with the background.
        applyFontColor(sharedPref, views)
        applyBackground(context, sharedPref, views, appWidgetManager, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Updates all instances of this widget on the home screen.
     * 
     * Sets up the periodic update handler.
     * 
     * @param context Application context
     * @param appWidgetManager AppWidgetManager instance
     * @param appWidgetIds Array of widget instance IDs to update
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The context is stored so that tickRunnable and loadBitmap can reach it outside this
        // callback.
        HugeDigitalClockWidget.context = context
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // The first tick comes one second after the immediate update above.
        // A tick already queued is dropped first, so repeated updates keep a single chain.
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, 1000)
    }

    /**
     * Called when the first widget instance is added.
     * 
     * Starts the periodic update handler.
     * 
     * @param context Application context
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        HugeDigitalClockWidget.context = context
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, 1000)
    }

    /**
     * Called when the last widget instance is removed.
     * 
     * Stops the periodic update handler.
     * 
     * @param context Application context
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Removing the callbacks and clearing the context together stop the loop, both for queued
        // posts and for any run already in flight.
        handler.removeCallbacks(tickRunnable)
        HugeDigitalClockWidget.context = null
    }

    /**
     * Android hands each broadcast to a new provider instance, so the tick's state is shared here:
     * the instance that gets onDisabled can then stop the tick that an earlier onUpdate started.
     */
    companion object {
        /** Context reference for accessing system services */
        private var context: Context? = null

        /** Handler for periodic updates */
        private val handler = Handler(Looper.getMainLooper())

        /** 1-second periodic update runnable */
        private val tickRunnable = object : Runnable {
            override fun run() {
                context?.let { ctx ->
                    val gm = AppWidgetManager.getInstance(ctx)
                    // Every placed instance of this provider is refreshed on each tick, not only the
                    // ids passed to the last onUpdate.
                    val ids = gm.getAppWidgetIds(
                        ComponentName(ctx, HugeDigitalClockWidget::class.java)
                    )
                    ids.forEach { id ->
                        HugeDigitalClockWidget().updateWidget(ctx, gm, id)
                    }
                    // Each run re-posts itself once, so the tick continues only while context is
                    // non-null; onDisabled clears it, and a run that is already queued then does
                    // nothing and does not reschedule.
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }
}
