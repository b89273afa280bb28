// Stand-in for the Flutter engine: its messenger to the Dart side and its plugin registry.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger))
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    internal var activity: Activity? = null

    fun add(plugin: FlutterPlugin) {
        // A second plugin of the same class replaces the first here and is attached too; Flutter's
        // registry keeps the first and ignores the new one.
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        val activity = activity ?: return
        (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    internal fun detachAll() {
        for (plugin in plugins.values) {
            (plugin as? ActivityAware)?.onDetachedFromActivity()
            plugin.onDetachedFromEngine(binding)
        }
    }
}
