// Stand-in for Flutter's activity base, under the name the app's code uses. When Android creates the
// activity it creates the engine and hands it to q, where the app registers its channels.
package nc

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class i_2 : Activity() {
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        q(engine)
    }

    /** Configures the new engine. */
    open fun q(flutterEngine: FlutterEngine) {}
}
