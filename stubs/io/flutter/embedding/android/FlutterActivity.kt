// Stand-in for Flutter's activity base. When Android creates the activity it creates the engine and
// hands it to configureFlutterEngine, where the app registers its channels.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flutter's activity also starts Dart code here; this one doesn't.
        engine = FlutterEngine()
        configureFlutterEngine(engine)
    }

    /** Configures the new engine. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
