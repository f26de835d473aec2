// Stand-in for Flutter's method channel. A channel registers its handler with the engine's messenger
// under its name.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class MethodChannel(private val messenger: FlutterEngine.BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** How a handler answers. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** Sets the handler for calls on this channel. */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
