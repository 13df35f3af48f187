// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine): it only holds the
// binary messenger on which the app's channels and the Dart side's stand-in meet.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * context is unused here, unlike in Flutter's engine.
 */
class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
