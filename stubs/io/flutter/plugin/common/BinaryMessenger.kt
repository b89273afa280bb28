// Stand-in for the Flutter engine's messenger: it holds each channel's handler and hands it the
// Dart side's calls.
package io.flutter.plugin.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BinaryMessenger {
    class TaskQueue internal constructor() {
        internal val executor: ExecutorService =
            Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }

    private class Registration(val handler: MethodChannel.MethodCallHandler, val taskQueue: TaskQueue?)

    private val handlers = HashMap<String, Registration>()

    fun makeBackgroundTaskQueue(): TaskQueue = TaskQueue()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?, taskQueue: TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = Registration(handler, taskQueue)
    }

    /**
     * A call from the Dart side: arguments as the standard codec decodes them. It runs on the
     * calling thread, or on the background thread of the channel's task queue. With no handler on
     * the channel, the reply is notImplemented.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val registration = handlers[channel] ?: return result.notImplemented()
        val call = MethodCall(method, arguments)
        // Without a task queue the handler runs on the caller's thread; Flutter instead delivers
        // such calls on the platform's main thread.
        val queue = registration.taskQueue ?: return registration.handler.onMethodCall(call, result)
        queue.executor.execute { registration.handler.onMethodCall(call, result) }
    }
}
