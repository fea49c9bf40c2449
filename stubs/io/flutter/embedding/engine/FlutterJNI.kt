// Stand-in for the Flutter engine's FlutterJNI (the engine is a host, not rebuilt here): only the
// log call that the native library helper makes, written to the Android log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
  @JvmStatic
  fun a(message: String) {
    Log.i("flutter", message)
  }
}
