/*
 * Draws a live wallpaper showing a digital clock, with an optional date, seconds, AM/PM marker,
 * weather line and background image, and repaints it once a second. All settings come from the
 * "ClockAppPreferences" file that MainActivity fills from Flutter. onCreate opens the preferences
 * and builds the paints, and onSurfaceChanged rebuilds them because every text size scales with
 * the surface height. onVisibilityChanged re-reads the settings and starts the loop. drawClock
 * then reposts itself through the main-looper handler until the engine is hidden or its surface is
 * destroyed.
 */
package com.example.clock_application

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine {
        return ClockEngine()
    }

    inner class ClockEngine : Engine() {
        /**
         * Bound to the main looper, so every drawClock call runs on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * A single Runnable instance is kept because removeCallbacks matches by identity; a fresh
         * lambda per post could never be cancelled.
         */
        private val drawRunnable = Runnable { drawClock() }
        private var visible = false
        private var backgroundBitmap: Bitmap? = null
        private lateinit var preferences: SharedPreferences
        /**
         * Both stay 0 until onSurfaceChanged, so the paints built in onCreate have text size 0
         * until then.
         */
        private var surfaceWidth: Int = 0
        private var surfaceHeight: Int = 0

        private val typefaceCache = mutableMapOf<String, Typeface>()
        /**
         * Initializers and init blocks run in textual order, so typefaceCache must be declared
         * above this block or loadFonts would write to a map that is still null.
         */
        init {
            loadFonts()
        }

        private val datePaint = Paint()
        private val hourPaint = Paint()
        private val minutePaint = Paint()
        private val secondsPaint = Paint()
        private val amPmPaint = Paint()
        private val weatherPaint = Paint()
        /**
         * Starts as black and is overwritten from the "backgroundColor" preference in
         * updatePaints.
         */
        private var backgroundColor = Color.BLACK

        /**
         * Center alignment makes the x passed to drawText the horizontal middle of the text rather
         * than its left edge.
         */
        private fun configurePaint(color: Int, typeface: Typeface, paint: Paint, textSize: Float) {
            paint.color = color
            paint.textAlign = Paint.Align.CENTER
            paint.isAntiAlias = true
            paint.textSize = textSize
            paint.typeface = typeface
        }

        /**
         * Locks the surface canvas, paints one frame, posts it, then schedules the next call 1000
         * ms later. Nothing is drawn, and nothing is rescheduled, once visible is false.
         */
        private fun drawClock() {
            if (!visible) return  // Exit if not visible

            val holder: SurfaceHolder = surfaceHolder
            var canvas: Canvas? = null
            try {
                // lockCanvas can return null when the surface is not ready; the frame is then
                // skipped, but the next one is still scheduled below.
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    // Clear canvas and draw background
                    canvas.drawColor(backgroundColor)

                    // Draw background image if available
                    backgroundBitmap?.let {
                        val bgRect = Rect(0, 0, it.width, it.height)
                        // The whole bitmap is stretched to fill the canvas without keeping its
                        // aspect ratio; for example, a 1000x500 image fills a 1080x2400 screen.
                        val canvasRect = Rect(0, 0, canvas.width, canvas.height)
                        canvas.drawBitmap(it, bgRect, canvasRect, Paint())
                    }

                    // Fetch current time and date
                    val currentDate = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault()).format(Date())
                    // A missing key counts as 24-hour, so a new install shows "HH:mm:ss".
                    val is24HourFormat = preferences.getBoolean("timeFormat", true)
                    val pattern = if (is24HourFormat) "HH:mm:ss" else "hh:mm:ss a"
                    val currentTime = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
                    // "14:05:09" splits into [14, 05, 09] and "02:05:09 PM" into [02, 05, 09, PM].
                    // The size checks below guard the optional seconds and AM/PM parts.
                    // The limit keeps a marker of several words, such as "de la tarde", whole.
                    val timeParts = currentTime.split(":", " ", limit = 4)

                    // Calculate layout positions
                    val centerX = canvas.width / 2f
                    // These are text baselines as fractions of the canvas height; at a height of
                    // 2400 the date sits at 240, the hours at 840, the minutes at 1560 and the
                    // seconds at 2040.
                    val hourY = canvas.height * 0.35f
                    val minuteY = canvas.height * 0.65f
                    val secondsY = canvas.height * 0.85f
                    val dateY = canvas.height * 0.1f

                    // Draw the date
                    if (preferences.getBoolean("displayDate", true)) {
                        // A missing "displayDate" key shows the date.
                        canvas.drawText(currentDate, centerX, dateY, datePaint)
                    }

                    // Draw the time components: hours, minutes, and seconds
                    canvas.drawText(timeParts[0], centerX, hourY, hourPaint)
                    canvas.drawText(timeParts[1], centerX, minuteY, minutePaint)
                    // Seconds also show by default, because a missing "showSeconds" key reads as
                    // true.
                    if (preferences.getBoolean("showSeconds", true) && timeParts.size > 2) {
                        canvas.drawText(timeParts[2], centerX, secondsY, secondsPaint)
                    }

                    // Draw AM/PM indicator if using 12-hour format
                    if (!is24HourFormat && timeParts.size > 3) {
                        // The marker is centered at 85% of the width on the minutes baseline, for
                        // example x = 918 on a 1080-wide screen.
                        val amPmXOffset = canvas.width * 0.85f
                        canvas.drawText(timeParts[3], amPmXOffset, minuteY, amPmPaint)
                    }

                    // Draw weather data
                    val weatherData = preferences.getString("weatherData", "") ?: ""
                    // An empty or missing "weatherData" string draws no weather text.
                    if (weatherData.isNotEmpty()) {
                        // weatherPaint is left-aligned, so the text starts 50 px from the left
                        // edge, and its baseline sits 50 px above the bottom.
                        val weatherX = 50f
                        val weatherY = canvas.height - 50f
                        canvas.drawText(weatherData, weatherX, weatherY, weatherPaint)
                    }
                }
            } finally {
                // Always release the canvas lock
                canvas?.let { holder.unlockCanvasAndPost(it) }
            }

            // Schedule the next frame update if visible
            handler.removeCallbacks(drawRunnable)
            // Removing first collapses any duplicate pending posts, such as one from
            // onVisibilityChanged, into a single scheduled frame.
            if (visible) {
                handler.postDelayed(drawRunnable, 1000L)
            }
        }
        private fun findTypeface(fontName: String): Typeface {
            // The fallback order is the requested name, then SevenSegmented, then the system
            // default. An unknown name such as "Arial" gets SevenSegmented if that font loaded.
            return typefaceCache[fontName] ?: typefaceCache["SevenSegmented"] ?: Typeface.DEFAULT
        }

        private fun loadBackgroundImage() {
            val isBackgroundEnabled = preferences.getBoolean("backgroundImage", false)
            // The image loads only when backgroundImage is true and landscapeImage is non-empty.
            // Otherwise, or on failure, the bitmap is null and only backgroundColor is drawn.
            backgroundBitmap = null
            if (!isBackgroundEnabled) return

            // The stored string is passed unchanged to Picasso's load.
            val landscapeImagePath = preferences.getString("landscapeImage", "") ?: ""
            if (landscapeImagePath.isNotEmpty()) {
                try {
                    // Picasso's get() fetches and decodes synchronously and returns the bitmap;
                    // any exception leaves the field null.
                    backgroundBitmap = Picasso.get().load(landscapeImagePath).get()
                } catch (e: Exception) {
                    Log.e("WallpaperBackground", "Error loading background image", e)
                    backgroundBitmap = null
                }
            }
        }

        /**
         * The inner try means one unreadable font only drops that entry from the cache. The outer
         * try covers a failure to reach the asset manager.
         */
        private fun loadFonts() {
            try {
                val assetManager = applicationContext.assets
                fontAssets.forEach { (fontName, path) ->
                    try {
                        val typeface = Typeface.createFromAsset(assetManager, path)
                        typefaceCache[fontName] = typeface
                    } catch (e: Exception) {
                        Log.e("LiveWallpaper", "Error loading font: $fontName", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("LiveWallpaper", "Error loading fonts", e)
            }
        }

        private fun updatePaints() {
            // Colors are stored as longs holding ARGB; toInt keeps the low 32 bits, so 0xFFFFFFFF
            // becomes -1, which is Color.WHITE.
            val fontColor = preferences.getLong("fontColor", 0xFFFFFFFF).toInt()
            backgroundColor = preferences.getLong("backgroundColor", 0xFF000000).toInt()

            val selectedFont = preferences.getString("selectedFont", "SevenSegmented") ?: "SevenSegmented"
            val typeface = findTypeface(selectedFont)

            // Define text sizes relative to surfaceHeight
            val textSize = surfaceHeight.toFloat()
            // At a surface height of 2400 the sizes are: hours 840, minutes 720, seconds 360,
            // AM/PM 192, date 144 and weather 144.
            val hourTextSize = textSize * 0.35f
            val minuteTextSize = textSize * 0.3f
            val secondsTextSize = textSize * 0.15f
            val dateTextSize = textSize * 0.06f
            val amPmTextSize = textSize * 0.08f
            val weatherTextSize = textSize * 0.06f

            // Configure all paints with the same font and color
            configurePaint(fontColor, typeface, hourPaint, hourTextSize)
            configurePaint(fontColor, typeface, minutePaint, minuteTextSize)
            configurePaint(fontColor, typeface, secondsPaint, secondsTextSize)
            configurePaint(fontColor, typeface, datePaint, dateTextSize)
            configurePaint(fontColor, typeface, amPmPaint, amPmTextSize)

            // Set separately because the weather line is left-aligned, unlike the centered clock
            // texts.
            weatherPaint.color = fontColor
            weatherPaint.textAlign = Paint.Align.LEFT
            weatherPaint.isAntiAlias = true
            weatherPaint.textSize = weatherTextSize
            weatherPaint.typeface = typeface
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // preferences is lateinit and must be assigned before updatePaints and
            // loadBackgroundImage read it; reading it earlier throws
            // UninitializedPropertyAccessException.
            preferences = applicationContext.getSharedPreferences("ClockAppPreferences", Context.MODE_PRIVATE)
            updatePaints()
            loadBackgroundImage()
        }

        /**
         * The new size is stored before updatePaints runs, because the text sizes are derived from
         * surfaceHeight.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceWidth = width
            surfaceHeight = height
            updatePaints()  // Update paints when surface size changes
        }

        /**
         * Clearing visible and removing the pending callback stops the loop before the bitmap is
         * recycled and dropped, so no further frame touches it.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunnable)
            backgroundBitmap?.recycle()
            backgroundBitmap = null
        }

        /**
         * Showing the wallpaper re-reads the preferences and the image, so changes made in the app
         * while it was hidden appear on the first frame, which is posted at once.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                updatePaints()
                loadBackgroundImage()
                handler.post(drawRunnable)
            } else {
                handler.removeCallbacks(drawRunnable)
            }
        }
    }

    companion object {
        /**
         * Keys are the names stored in the "selectedFont" preference. Values are asset paths under
         * flutter_assets, where Flutter bundles the app's declared assets.
         */
        private val fontAssets: Map<String, String> = mapOf(
            "SevenSegmented" to "flutter_assets/assets/fonts/seven_segmented.ttf",
            "Montserrat_Regular" to "flutter_assets/assets/fonts/montserrat_regular.ttf",
            "B612Mono_Regular" to "flutter_assets/assets/fonts/B612Mono-Regular.ttf",
            "CourierPrime_Regular" to "flutter_assets/assets/fonts/CourierPrime-Regular.ttf",
            "CrimsonText_Regular" to "flutter_assets/assets/fonts/CrimsonText-Regular.ttf",
            "Digital7_Mono" to "flutter_assets/assets/fonts/digital-7_mono.ttf",
            "Digital_Regular" to "flutter_assets/assets/fonts/digital.ttf",
            "Gilroy_Bold" to "flutter_assets/assets/fonts/gilroy_bold.ttf",
            "Gilroy_Heavy" to "flutter_assets/assets/fonts/gilroy_heavy.ttf",
            "Gilroy_Regular" to "flutter_assets/assets/fonts/gilroy_regular.ttf",
            "LionKing" to "flutter_assets/assets/fonts/lion_king.ttf",
            "Monofonto" to "flutter_assets/assets/fonts/monofonto.ttf",
            "MonumentExtended_Regular" to "flutter_assets/assets/fonts/monument_extended_regular400.ttf",
            "MonumentExtended_Bold" to "flutter_assets/assets/fonts/monument_extended_ultrabold800.ttf",
            "Poppins_Bold" to "flutter_assets/assets/fonts/poppins_bold700.ttf",
            "PulpDisplay_Bold" to "flutter_assets/assets/fonts/pulp_display_bold.ttf",
            "PulpDisplay_ExtraBold" to "flutter_assets/assets/fonts/pulp_display_extra_bold.ttf",
            "PulpDisplay_Regular" to "flutter_assets/assets/fonts/pulp_display_regular.ttf",
            "QanelasSoft_Bold" to "flutter_assets/assets/fonts/qanelas_soft_bold.ttf",
            "QanelasSoft_Heavy" to "flutter_assets/assets/fonts/qanelas_soft_heavy.ttf",
            "QanelasSoft_Medium" to "flutter_assets/assets/fonts/qanelas_soft_medium.ttf",
            "Roboto_Bold" to "flutter_assets/assets/fonts/Roboto-Bold.ttf",
            "RobotoMono_Medium" to "flutter_assets/assets/fonts/RobotoMono-Medium.ttf",
            "SFDigitalReadout_Medium" to "flutter_assets/assets/fonts/SFDigitalReadout-Medium.ttf",
            "TickingTimebombBB" to "flutter_assets/assets/fonts/TickingTimebombBB.ttf",
            "UbuntuMono_Regular" to "flutter_assets/assets/fonts/UbuntuMono-Regular.ttf",
            "Uni0553_Webfont" to "flutter_assets/assets/fonts/uni0553_webfont.ttf",
            "Whitrabt" to "flutter_assets/assets/fonts/whitrabt.ttf",
            "XanhMono_Regular" to "flutter_assets/assets/fonts/XanhMono-Regular.ttf"
        )
    }
}
