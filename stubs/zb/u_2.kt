// Small working replacement for the image-loading library, under the name the app's code uses:
// g() gives the loader, j(path) a request, and c() decodes the image at a file path, a file:// URI
// or an http(s) URL with Android's BitmapFactory, throwing when it gets no image.
package zb

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

class u_2 private constructor() {
    class Request(private val path: String) {
        fun c(): Bitmap {
            val bitmap = if (path.startsWith("http://") || path.startsWith("https://")) {
                URL(path).openStream().use { BitmapFactory.decodeStream(it) }
            } else {
                BitmapFactory.decodeFile(path.removePrefix("file://"))
            }
            return bitmap ?: throw IOException("No image at $path")
        }
    }

    fun j(path: String): Request = Request(path)

    companion object {
        private val loader = u_2()

        fun g(): u_2 = loader
    }
}
