package unnamed

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FilterOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// A value kept in one file. The cache holds the newest state for readers.
class DataStoreCore(@JvmField val file: File) {
  @JvmField val cache = MutableStateFlow<CachedState?>(null)
  private val lock = Mutex()

  fun updateCoordinator(): Mutex = lock

  companion object {
    // locked tells that the caller already holds the store's lock. No file: the value is null.
    @JvmStatic
    suspend fun readInitial(store: DataStoreCore, locked: Boolean): CachedState {
      if (!locked) {
        return store.lock.withLock { readInitial(store, true) }
      }
      if (!store.file.exists()) {
        return CachedState(null)
      }
      // use closes the file stream once the single object is read. The stored value may itself be
      // null.
      return ObjectInputStream(FileInputStream(store.file)).use { CachedState(it.readObject()) }
    }
  }
}

fun MutableStateFlow<CachedState?>.tryUpdate(state: CachedState) {
  value = state
}

class CachedState(@JvmField val value: Any?)

// Run under the store's lock: the value read passes through each initializer of the owner in order,
// and the result is written back to the file.
class InitBlock(
  private val store: DataStoreCore,
  private val owner: SecureStorageMigrator,
  continuation: Continuation<Any?>?,
) {
  suspend operator fun invoke(): CachedState {
    // Passes true because runLocked already holds the lock around this block.
    var value = DataStoreCore.readInitial(store, true).value
    // Initializers run in list order, each taking the previous result. For example, file "a" with
    // "$it b" then "$it c" gives "a b c".
    for (initializer in owner.secretKey as List<*>) {
      @Suppress("UNCHECKED_CAST")
      value = (initializer as (Any?) -> Any?)(value)
    }
    // The file is written before the state is returned. If an initializer throws, nothing is
    // written.
    AtomicFileWriter(store.file).use { it.write(value) }
    return CachedState(value)
  }
}

suspend fun Mutex.runLocked(block: InitBlock): CachedState = withLock { block() }

abstract class BaseWriter(@JvmField val file: File) : Closeable {
  @JvmField val cancelled = AtomicBoolean()

  abstract suspend fun write(value: Any?)

  /**
   * This only marks the writer cancelled and leaves the file as it is.
   */
  override fun close() = cancelled.set(true)
}

// Passes writes on, but leaves the stream open when closed.
class UncloseableOutputStream(stream: OutputStream) : FilterOutputStream(stream) {
  /**
   * FilterOutputStream writes an array one byte at a time. This override passes the whole range on
   * in one call.
   */
  override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

  /**
   * Flushes but never closes out, so closing this wrapper, as ObjectOutputStream does inside use,
   * leaves the wrapped stream open.
   */
  override fun close() = flush()
}

class CoreSupport(@JvmField val kind: Int) {
  companion object {
    // The key of a scope's job in its context.
    @JvmField val JOB_KEY = Any()

    @JvmStatic
    fun writeTo(value: Any?, stream: OutputStream) {
      // use also closes stream. Pass an UncloseableOutputStream to keep the underlying stream
      // open.
      ObjectOutputStream(stream).use { it.writeObject(value) }
    }
  }
}
