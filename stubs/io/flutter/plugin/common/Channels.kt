// Stand-in for Flutter's channels (not served): the host calls them as the Dart side would.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    /**
     * Calls carry no arguments, so argument() always gives null, and a channel with no handler
     * throws, while Flutter sends an empty reply to a message nobody handles.
     */
    fun invokeMethod(channel: String, method: String, result: MethodChannel.Result) =
        methodHandlers.getValue(channel).onMethodCall(MethodCall(method, emptyMap()), result)
    fun listen(channel: String, events: EventChannel.EventSink) = streamHandlers.getValue(channel).onListen(null, events)
    fun cancel(channel: String) = streamHandlers.getValue(channel).onCancel(null)
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }
    fun interface Result {
        fun success(result: Any?)
        // The Dart side gets an error as its envelope
        fun error(code: String, message: String?, details: Any?) = success(listOf(code, message, details))
    }
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.methodHandlers[name] = handler }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler { fun onListen(arguments: Any?, events: EventSink); fun onCancel(arguments: Any?) }
    fun interface EventSink { fun success(event: Any?) }
    fun setStreamHandler(handler: StreamHandler) { messenger.streamHandlers[name] = handler }
}
