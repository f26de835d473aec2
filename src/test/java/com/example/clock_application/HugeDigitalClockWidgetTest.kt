/*
 * Checks the home-screen widget from the outside. Each test writes settings into the same shared
 * preferences file the app uses, places a widget through Robolectric's shadow AppWidgetManager,
 * and inspects the TextViews, image and background of the rendered views. Robolectric gives each
 * test a fresh application, so the preferences start empty and unset keys show the defaults.
 * Orientation is changed through resource qualifiers. The once-a-second refresh is driven by
 * advancing the paused main looper's clock.
 */
package com.example.clock_application

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HugeDigitalClockWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This name and mode must match the file the widget reads, or the settings written here would
     * never reach it.
     */
    private val preferences = context.getSharedPreferences("ClockAppPreferences", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The six text views that all take the font colour.
     */
    private val texts = listOf(R.id.widget_hour, R.id.widget_minute, R.id.widget_second, R.id.widget_ampm, R.id.widget_date, R.id.widget_weather)

    /** Places a widget: Android binds an id and calls onUpdate, and the widget's views are returned. */
    private fun place(): View =
        widgets.getViewFor(widgets.createWidget(HugeDigitalClockWidget::class.java, R.layout.huge_digital_clock_widget))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!
    /**
     * Assumes the root background is a plain colour. With a background image shown, that colour is
     * 0, which is transparent.
     */
    private fun View.background() = (background as ColorDrawable).color

    @Test
    fun placedWidgetShowsTheTimeDateAndWeatherInTheChosenColours() {
        // The colours are written as Long because the widget reads them as Long. They are opaque
        // green text on opaque blue.
        preferences.edit().putLong("fontColor", 0xFF00FF00L).putLong("backgroundColor", 0xFF0000FFL).apply()
        val widget = place()
        listOf(R.id.widget_hour, R.id.widget_minute, R.id.widget_second).forEach {
            // Hour, minute and second are always two digits, so 7 is shown as 07.
            assertTrue(widget.text(it).text.matches(Regex("\\d{2}")))
        }
        // With timeFormat unset the clock is in 24-hour form, so the AM/PM view is hidden.
        assertEquals(View.GONE, widget.text(R.id.widget_ampm).visibility)
        // The default date is a three-letter day, a comma, the day of the month with no leading
        // zero, a three-letter month and a four-digit year.
        assertTrue(widget.text(R.id.widget_date).text.matches(Regex("\\w{3}, \\d{1,2} \\w{3} \\d{4}")))
        assertEquals("Loading weather...", widget.text(R.id.widget_weather).text)
        // toInt turns the ARGB Long into the signed Int that currentTextColor reports.
        texts.forEach { assertEquals(0xFF00FF00.toInt(), widget.text(it).currentTextColor) }
        assertEquals(0xFF0000FF.toInt(), widget.background())
        assertEquals(View.GONE, widget.findViewById<ImageView>(R.id.widget_background_image)!!.visibility)
    }

    @Test
    fun twelveHourModeShowsAmPmApartFromTheSeconds() {
        // false selects the 12-hour form.
        preferences.edit().putBoolean("timeFormat", false).apply()
        val widget = place()
        assertTrue(widget.text(R.id.widget_second).text.matches(Regex("\\d{2}")))
        // AM/PM has its own view instead of being appended to the seconds text.
        assertTrue(widget.text(R.id.widget_ampm).text.matches(Regex("AM|PM")))
        assertEquals(View.VISIBLE, widget.text(R.id.widget_ampm).visibility)
    }

    @Test
    fun eachDateFormatHasItsOwnForm() {
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_MONTH)
        // Only the month is zero-padded in these forms. Month 3 becomes 03 while day 5 stays 5.
        val month = "%02d".format(now.get(Calendar.MONTH) + 1)
        val year = now.get(Calendar.YEAR)
        // Writes the format and separator and then places a fresh widget, since a widget only
        // picks up preferences when it is rendered.
        fun dateIn(format: String, separator: String): CharSequence {
            preferences.edit().putString("dateFormat", format).putString("dateSeperator", separator).apply()
            return place().text(R.id.widget_date).text
        }
        // The field order follows the format name, and the chosen separator joins the fields.
        assertEquals("$month/$day/$year", dateIn("MM/DD/YYYY", "/"))
        assertEquals("$day.$month.$year", dateIn("DD/MM/YYYY", "."))
        assertEquals("$year-$month-$day", dateIn("YYYY/MM/DD", "-"))

        // These keys are added to the format and separator already stored by the earlier dateIn
        // calls.
        preferences.edit().putBoolean("showFullDay", true).putBoolean("showFullMonth", true)
            .putBoolean("showLeadingZerosDateFormat", true).putString("daySeperator", " -").apply()
        val dayName = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        val monthName = now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        // In the Default form, full names and leading zeros give the day name, the day separator,
        // the padded day, the month name and the year. The ":" separator never appears in this
        // form. Names come from the default locale.
        assertEquals("$dayName - ${"%02d".format(day)} $monthName $year", dateIn("Default", ":"))
    }

    @Test
    fun dateAndWeatherCanBeHidden() {
        // Each flag hides only its own view. Clock digits stay visible.
        preferences.edit().putBoolean("displayDate", false).putBoolean("isWeatherEnabled", false).apply()
        val widget = place()
        assertEquals(View.GONE, widget.text(R.id.widget_date).visibility)
        assertEquals(View.GONE, widget.text(R.id.widget_weather).visibility)
    }

    @Test
    fun equalColoursFallBackToRedOnBlack() {
        // Font and background are both opaque white here.
        preferences.edit().putLong("fontColor", 0xFFFFFFFFL).putLong("backgroundColor", 0xFFFFFFFFL).apply()
        val widget = place()
        // When the two colours are equal the widget falls back to a black background with red
        // text.
        assertEquals(0xFF000000.toInt(), widget.background())
        texts.forEach { assertEquals(0xFFFF0000.toInt(), widget.text(it).currentTextColor) }
    }

    @Test
    fun backgroundImageFollowsTheOrientation() {
        // Encodes a 3 x 4 PNG in memory for the content resolver to serve.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var closed = false
        // Overrides close so the test can see whether the widget closed the stream after decoding
        // it.
        val stream = object : ByteArrayInputStream(png.toByteArray()) { override fun close() { closed = true } }
        // A content URI registered here is what openInputStream returns for that URI.
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://images/portrait"), stream)
        // Blue is set as well, to show that a shown image replaces the background colour.
        preferences.edit().putBoolean("backgroundImage", true).putString("portraitImage", "content://images/portrait")
            .putLong("backgroundColor", 0xFF0000FFL).apply()
        val portrait = place()
        val image = portrait.findViewById<ImageView>(R.id.widget_background_image)!!
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue(image.drawable is BitmapDrawable)
        assertEquals(0, portrait.background())
        assertTrue(closed)

        // "+land" switches the configuration to landscape. No landscapeImage is stored, so the
        // image is hidden and the blue colour comes back.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = place()
        assertEquals(View.GONE, landscape.findViewById<ImageView>(R.id.widget_background_image)!!.visibility)
        assertEquals(0xFF0000FF.toInt(), landscape.background())
    }

    @Test
    fun tickRefreshesPlacedWidgetsOnceASecondUntilDisabled() {
        val widget = place()
        var updates = 0
        // Counts getSharedPreferences calls on this context, which stands for one read per
        // refresh.
        val counting = object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences(name, mode).also { updates++ }
        }
        // Adding a widget also brings onEnabled, and onUpdate comes again periodically.
        HugeDigitalClockWidget().onEnabled(counting)
        HugeDigitalClockWidget().onUpdate(counting, AppWidgetManager.getInstance(context), intArrayOf())
        // Changed after the tick has started, so the assertion below shows the placed widget being
        // re-rendered with the new value.
        preferences.edit().putBoolean("displayDate", false).apply()
        // Advances the main looper's clock by three seconds and runs every task that falls due.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.GONE, widget.text(R.id.widget_date).visibility)
        // Exactly three reads in three seconds, across onEnabled and onUpdate together, so the two
        // calls do not double the refresh rate.
        assertEquals(3, updates)

        // Android hands each broadcast to a new provider instance.
        HugeDigitalClockWidget().onDisabled(context)
        preferences.edit().putBoolean("displayDate", true).apply()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The date stays hidden because no refresh runs after onDisabled to show it again.
        assertEquals(View.GONE, widget.text(R.id.widget_date).visibility)
    }
}
