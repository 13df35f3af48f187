// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterFragmentActivity):
// no Dart VM and no rendering. As Flutter does, onCreate creates the activity's engine and calls
// configureFlutterEngine(engine), so that the app registers its channels on the engine's messenger.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {

    /** The engine of this activity, through whose messenger the Dart side's stand-in calls. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * This is empty here; Flutter's default registers the app's generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
