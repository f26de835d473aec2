// Stand-in for the Flutter engine, which no registry here serves. It runs no Dart: it holds the
// handlers that method channels register, and send() lets a caller that stands for the app's Dart
// side call a channel and read back what its handler answered.
package io.flutter.embedding.engine

import yc.j_2
import yc.k_2

class FlutterEngine {
    private val dartExecutor = DartExecutor()

    /** The engine's Dart executor. */
    fun k(): DartExecutor = dartExecutor

    class DartExecutor {
        private val messenger = BinaryMessenger()

        /** The messenger that method channels talk through. */
        fun k(): BinaryMessenger = messenger
    }

    class BinaryMessenger {
        internal val handlers = mutableMapOf<String, k_2.Handler>()

        /** Calls [method] with [arguments] on [channel], as the Dart side would, and returns the answer. */
        fun send(channel: String, method: String, arguments: Any? = null): Answer {
            var answer = Answer("notImplemented")
            handlers[channel]?.onMethodCall(j_2(method, arguments), object : k_2.Result {
                override fun a(result: Any?) { answer = Answer("success", result) }
                override fun b(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = Answer("error", errorCode, errorMessage)
                }
                override fun c() { answer = Answer("notImplemented") }
            })
            return answer
        }
    }

    /** A handler's answer: "success" with its value, "error" with code and message, or "notImplemented". */
    data class Answer(val kind: String, val value: Any? = null, val message: String? = null)
}
