/*
 * Holds fragment records. Each HostedFragment gets a random UUID string as who and owns a
 * FragmentCoordinator whose store holds its children. RetainedFragmentState is a set of retained
 * fragments. isLoggingEnabled asks android.util.Log about the FragmentManager tag.
 */
package unnamed

import android.util.Log
import java.util.UUID

class HostedFragment {
  @JvmField val who: String = UUID.randomUUID().toString()
  @JvmField var added = false
  @JvmField var retainInstance = false
  @JvmField val childCoordinator = FragmentCoordinator()
}

class FragmentStateHolder(@JvmField val fragment: HostedFragment)

class FragmentCoordinator {
  // Any kind but 10 and 11 makes a fragment store.
  @JvmField val store = SecureStorageMigrator(0)

  companion object {
    @JvmStatic fun isLoggingEnabled(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
  }
}

// The retained fragments.
class RetainedFragmentState : HashSet<HostedFragment>() {
  fun removeRetainedFragment(fragment: HostedFragment) {
    remove(fragment)
  }
}
