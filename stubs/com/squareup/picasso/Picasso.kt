// Small working replacement for the Picasso image loader, whose served AAR needs a dependency that is
// not served: get() gives the loader, load(path) a request, and that request's get() decodes the image
// at a file path, a file:// URI or an http(s) URL with Android's BitmapFactory, throwing when it gets
// no image.
package com.squareup.picasso

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

class Picasso private constructor() {
    class RequestCreator(private val path: String) {
        /**
         * Decodes on whatever thread calls it, unlike Picasso, whose get() throws on the main
         * thread.
         */
        fun get(): Bitmap {
            val bitmap = if (path.startsWith("http://") || path.startsWith("https://")) {
                URL(path).openStream().use { BitmapFactory.decodeStream(it) }
            } else {
                BitmapFactory.decodeFile(path.removePrefix("file://"))
            }
            return bitmap ?: throw IOException("No image at $path")
        }
    }

    fun load(path: String): RequestCreator = RequestCreator(path)

    companion object {
        private val loader = Picasso()

        fun get(): Picasso = loader
    }
}
