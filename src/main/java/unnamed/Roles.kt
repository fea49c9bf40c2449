package unnamed

// What the native library helper (kind 10) keeps.
class LibraryLoader

// Set into secretKey to have the native library helper log.
interface LogSink

/**
 * Keeps the four maps it is given, without copying them.
 */
class MapSnapshot(
  @JvmField val firstMap: Map<Any?, Any?>,
  @JvmField val secondMap: Map<Any?, Any?>,
  @JvmField val thirdMap: Map<Any?, Any?>,
  @JvmField val fourthMap: Map<Any?, Any?>,
)

class Definition
