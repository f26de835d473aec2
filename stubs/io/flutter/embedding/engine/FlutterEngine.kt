// Stand-in for the Flutter engine, which no registry here serves. It runs no Dart: it holds the
// handlers that method channels register, and send() lets a caller that stands for the app's Dart
// side call a channel and read back what its handler answered.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    /** The engine's Dart executor. */
    val dartExecutor = DartExecutor()

    class DartExecutor {
        /** The messenger that method channels talk through. */
        val binaryMessenger = BinaryMessenger()
    }

    class BinaryMessenger {
        internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

        /** Calls [method] with [arguments] on [channel], as the Dart side would, and returns the answer. */
        fun send(channel: String, method: String, arguments: Any? = null): Answer {
            var answer = Answer("notImplemented")
            // Only an answer given before onMethodCall returns is seen, and a later one overwrites
            // it. Flutter also accepts one answer given after the handler returns.
            handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = Answer("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = Answer("error", errorCode, errorMessage)
                }
                override fun notImplemented() { answer = Answer("notImplemented") }
            })
            return answer
        }
    }

    /** A handler's answer: "success" with its value, "error" with code and message, or "notImplemented". */
    data class Answer(val kind: String, val value: Any? = null, val message: String? = null)
}
