// Stand-in for Flutter's method channels (io.flutter.plugin.common): calls pass as objects, with
// no codec. A MethodChannel registers its handler with the messenger under its name; the Dart
// side's stand-in (the start, a test) sends a call on a named channel and receives the reply.
// As on a device, a RuntimeException thrown by the handler becomes the error reply "error".
package io.flutter.plugin.common

/**
 * argument gives null when the arguments are not a map. Flutter's MethodCall throws
 * ClassCastException in that case and returns null only for null arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The argument under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's call on channel; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
