// Stand-in for Flutter's method channel, under the name the app's code uses. A channel registers its
// handler with the engine's messenger under its name.
package yc

import io.flutter.embedding.engine.FlutterEngine

class k_2(private val messenger: FlutterEngine.BinaryMessenger, private val name: String) {
    fun interface Handler {
        fun onMethodCall(call: j_2, result: Result)
    }

    /** How a handler answers: a is success, b is an error, c is not-implemented. */
    interface Result {
        fun a(result: Any?)
        fun b(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun c()
    }

    /** Sets the handler for calls on this channel. */
    fun e(handler: Handler) {
        messenger.handlers[name] = handler
    }
}
