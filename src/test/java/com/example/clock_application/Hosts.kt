/*
 * Plays the parts that Android and the wallpaper host would play, so that tests can reach the
 * app's entry points. The activity is found through the manifest's launcher intent rather than
 * named directly. A wallpaper engine gets a fake surface that always hands back one bitmap-backed
 * canvas, so every frame it draws lands there. drawnTexts then reads that canvas's recorded text
 * draws through its shadow.
 */
package com.example.clock_application

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.Surface
import com.android.internal.view.BaseSurfaceHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does Android's part at the start: launches the activity that the manifest's launcher intent names. */
fun launchFromLauncher(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // The !! fails if the manifest declares no launcher activity for this package.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
    // setup() runs create, start and resume, so the channel handlers are registered before the
    // activity is returned.
    return Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
}

/**
 * Does the wallpaper host's part: under Robolectric the engine is never attached to a window, so this
 * gives it a surface of [width] x [height], allows drawing, makes it visible and runs the first frame.
 * Returns the canvas that the engine draws on.
 */
fun showWallpaper(engine: WallpaperService.Engine, width: Int = 1080, height: Int = 1920): Canvas {
    val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    val holder = engine.surfaceHolder as BaseSurfaceHolder
    // Every lockCanvas returns the same canvas, and posting does nothing, so all frames draw onto
    // the one bitmap.
    holder.mSurface = object : Surface() {
        override fun lockCanvas(inOutDirty: Rect?): Canvas = canvas
        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }
    holder.setSurfaceFrameSize(width, height)
    // The field is private to WallpaperService.Engine, so it is set by reflection.
    // getDeclaredField throws if the platform class has no such field.
    WallpaperService.Engine::class.java.getDeclaredField("mDrawingAllowed")
        .apply { isAccessible = true }.setBoolean(engine, true)
    engine.onCreate(holder)
    engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height)
    engine.onVisibilityChanged(true)
    // Work the engine posts to the main looper runs only when the paused looper is idled. This is
    // where the first frame gets drawn.
    shadowOf(Looper.getMainLooper()).idle()
    return canvas
}

/** What the engine drew as text on [canvas], in order. */
fun drawnTexts(canvas: Canvas) = shadowOf(canvas).let { shadow ->
    (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it) }
}
