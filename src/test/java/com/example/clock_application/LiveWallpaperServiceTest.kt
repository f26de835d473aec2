/*
 * Checks the live wallpaper's drawing. Each test writes settings to the app's shared preferences,
 * creates the service and an engine, and shows it on a 1080 x 1920 bitmap canvas. It then reads
 * what the shadow canvas recorded: the text events with their paint and position, and a text
 * description of the other draw calls. Later frames come from advancing the main looper's clock.
 * resetCanvasHistory clears the records first, so only new frames are counted.
 */
package com.example.clock_application

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.service.wallpaper.WallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveWallpaperServiceTest {
    private val preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("ClockAppPreferences", Context.MODE_PRIVATE)

    /**
     * A new service and engine on every call, so each one reads the preferences as they are at
     * that moment.
     */
    private fun engine(): WallpaperService.Engine =
        Robolectric.setupService(LiveWallpaperService::class.java).onCreateEngine()

    /**
     * The shadow typeface keeps the asset path it was made from as its family name.
     */
    private fun fontOf(canvas: Canvas) = shadowOf(drawnTexts(canvas)[0].paint.typeface).fontDescription.familyName

    @Test
    fun drawsTheClockInTheChosenColoursOnceASecond() {
        preferences.edit().putLong("fontColor", 0xFF00FF00L).putLong("backgroundColor", 0xFF0000FFL).apply()
        val canvas = showWallpaper(engine())
        val texts = drawnTexts(canvas)
        // Four texts in this order: the date, then hour, minute and second in the default 24-hour
        // form.
        assertEquals(4, texts.size)
        assertTrue(texts[0].text.matches(Regex("\\w{3}, \\w{3} \\d{2}, \\d{4}")))
        assertTrue(texts.drop(1).all { it.text.matches(Regex("\\d{2}")) })
        assertTrue(texts.all { it.paint.color == 0xFF00FF00.toInt() })
        // The blue background is filled with a draw-colour call, so it shows up only in the canvas
        // description.
        assertTrue(shadowOf(canvas).description.contains("draw color ${0xFF0000FF.toInt()}"))

        shadowOf(canvas).resetCanvasHistory()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // One second later a full new frame of four texts has been drawn.
        assertEquals(4, drawnTexts(canvas).size)
    }

    @Test
    fun twelveHourModeDrawsAmPmBesideTheMinutes() {
        preferences.edit().putBoolean("timeFormat", false).apply()
        val texts = drawnTexts(showWallpaper(engine()))
        val amPm = texts.last()
        assertTrue(amPm.text == "AM" || amPm.text == "PM")
        // AM/PM sits at 85% of the 1080 width, which is 918, on the same line as texts[2], the
        // minutes.
        assertEquals(1080 * 0.85f, amPm.x)
        assertEquals(texts[2].y, amPm.y)
    }

    @Test
    fun dateAndSecondsCanBeLeftOut() {
        preferences.edit().putBoolean("displayDate", false).putBoolean("showSeconds", false).apply()
        val texts = drawnTexts(showWallpaper(engine()))
        // With only hour and minute left, they sit at 35% and 65% of the 1920 height, which are
        // 672 and 1248.
        assertEquals(listOf(1920 * 0.35f, 1920 * 0.65f), texts.map { it.y })
    }

    @Test
    fun chosenFontIsFoundAmongTheBundledOnesAndAnUnknownOneFallsBack() {
        preferences.edit().putString("selectedFont", "Monofonto").apply()
        // The font name maps to a bundled asset, and the name is lower-cased in the file name.
        assertEquals("flutter_assets/assets/fonts/monofonto.ttf", fontOf(showWallpaper(engine())))
        preferences.edit().putString("selectedFont", "NoSuchFont").apply()
        // A name with no bundled file falls back to seven_segmented.ttf.
        assertEquals("flutter_assets/assets/fonts/seven_segmented.ttf", fontOf(showWallpaper(engine())))
    }

    @Test
    fun backgroundImageIsStretchedOverTheWholeSurfaceUntilSwitchedOff() {
        val file = File.createTempFile("background", ".png")
        file.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image is stored as a plain file path, not a URI.
        preferences.edit().putBoolean("backgroundImage", true).putString("landscapeImage", file.path).apply()
        val engine = engine()
        val canvas = showWallpaper(engine)
        // The 4 x 3 image is drawn from (0,0) stretched over the full 1080 x 1920 surface.
        assertTrue(shadowOf(canvas).description.contains("Bitmap for file:${file.path} at (0,0) with height=1920 and width=1080"))

        preferences.edit().putBoolean("backgroundImage", false).apply()
        engine.onVisibilityChanged(false)
        shadowOf(canvas).resetCanvasHistory()
        // Hiding and then showing the engine again makes it read the preferences afresh for the
        // next frame.
        engine.onVisibilityChanged(true)
        // With no duration, only the tasks already due are run.
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(canvas).description.contains("Bitmap"))
    }

    @Test
    fun hiddenOrDestroyedItDrawsNoMoreFrames() {
        val hidden = engine()
        val hiddenCanvas = showWallpaper(hidden)
        hidden.onVisibilityChanged(false)
        val destroyed = engine()
        val destroyedCanvas = showWallpaper(destroyed)
        destroyed.onSurfaceDestroyed(destroyed.surfaceHolder)
        shadowOf(hiddenCanvas).resetCanvasHistory()
        shadowOf(destroyedCanvas).resetCanvasHistory()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Neither the hidden engine nor the one whose surface was destroyed draws any text in
        // three seconds.
        assertEquals(0, drawnTexts(hiddenCanvas).size + drawnTexts(destroyedCanvas).size)
    }
}
