package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.channels.Channel

// A job: its state is an IncompleteState, holding the handlers to run, until it completes.
open class JobCore {
  @Volatile @JvmField var state: Any? = IncompleteState()

  // A job here has no cancelling phase, so onCancelling handlers run on completion too.
  fun invokeOnCompletion(onCancelling: Boolean, handler: (Throwable?) -> Unit) {
    // Handlers are added under the same monitor that completeWith uses. A handler is therefore
    // either listed before completion or sees the job complete, so it runs exactly once.
    synchronized(this) {
      (state as? IncompleteState)?.let {
        it.handlers.add(handler)
        return
      }
    }
    // If the job is already complete, the handler runs at once with a null cause, outside the
    // monitor.
    handler(null)
  }

  // The job completes when its parent does.
  fun initParent(parent: JobCore?) {
    // With a null parent, the job completes only through completeWith.
    parent?.invokeOnCompletion(true) { completeWith(Unit) }
  }

  /**
   * Returns false and runs nothing if the job is already complete. Otherwise handlers run in the
   * order they were added, outside the monitor.
   */
  protected fun completeWith(value: Any?): Boolean {
    val incomplete = synchronized(this) {
      (state as? IncompleteState)?.also { STATE_UPDATER.set(this, value) }
    } ?: return false
    incomplete.handlers.forEach { it(null) }
    return true
  }

  companion object {
    @JvmField
    val STATE_UPDATER: AtomicReferenceFieldUpdater<JobCore, Any?> =
      AtomicReferenceFieldUpdater.newUpdater(JobCore::class.java, Any::class.java, "state")
  }
}

class IncompleteState {
  @JvmField val handlers = ArrayList<(Throwable?) -> Unit>()
}

class CompletionSignal(@JvmField val active: Boolean) : JobCore() {
  fun complete(value: Any?): Boolean = completeWith(value)
}

// A scope; its context holds its job under CoreSupport.JOB_KEY.
class ScopeHolder(private val job: JobCore?) {
  fun context(): ScopeHolder = this

  fun getElement(key: Any): Any? = if (key === CoreSupport.JOB_KEY) job else null
}

fun interface CompletionCallback {
  fun invoke(cause: Throwable?)
}

interface MessageConsumer

class PendingCount(count: Int) {
  @JvmField val pending = AtomicInteger(count)
}

class CompletionHandlerAdapter(@JvmField val kind: Int, private val listener: (Throwable?) -> Unit) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) = listener(cause)
}

class ScopeCompletionListener(private val onComplete: CompletionCallback, private val actor: SecureStorageMigrator) :
  (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    // The callback runs before the channel closes. A null cause closes the channel normally.
    onComplete.invoke(cause)
    (actor.random as Channel<*>).close(cause)
  }
}
