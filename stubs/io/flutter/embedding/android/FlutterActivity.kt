// Stand-in for the Flutter engine's Android embedding: the activity that hosts the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        engine.plugins.activity = this
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // No generated plugins to register here.
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.detachAll()
        super.onDestroy()
    }
}
