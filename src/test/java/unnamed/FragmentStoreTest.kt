/*
 * Checks the fragment store made by SecureStorageMigrator(0). Adding marks a fragment added and
 * refuses duplicates. Active holders are kept per fragment, and lookups by who reach into child
 * stores. Saved state works like a map put that returns the previous value.
 */
package unnamed

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentStoreTest {
  private val store = SecureStorageMigrator(0)
  private val fragment = HostedFragment()

  @Test
  fun addActivateAndFind() {
    val child = HostedFragment()
    store.addFragment(fragment)
    assertTrue(fragment.added)
    assertEquals(listOf(fragment), store.getAddedFragments())
    store.makeActive(FragmentStateHolder(fragment))
    fragment.childCoordinator.store.makeActive(FragmentStateHolder(child))
    assertSame(fragment, store.getActiveFragment(fragment.who))
    assertSame(fragment, store.findFragmentByWho(fragment.who))
    // child is active only in fragment's child store, yet the parent store still finds it by who.
    assertSame(child, store.findFragmentByWho(child.who))
    assertNull(store.findFragmentByWho("missing"))
  }

  @Test
  fun refusalsAndInactivePaths() {
    assertTrue(store.getAddedFragments().isEmpty())
    store.addFragment(fragment)
    val error = assertThrows(IllegalStateException::class.java) { store.addFragment(fragment) }
    assertEquals("Fragment already added: $fragment", error.message)

    val holder = FragmentStateHolder(fragment)
    val later = FragmentStateHolder(fragment)
    store.makeActive(holder)
    // The second holder for the same fragment is not kept; the first one stays.
    store.makeActive(later)
    assertEquals(listOf(holder), store.getActiveHolders())
    fragment.retainInstance = true
    val retained = RetainedFragmentState().apply { add(fragment) }
    store.secretKey = retained
    // Passing later, which the store never kept, leaves the active list unchanged.
    store.makeInactive(later)
    assertEquals(listOf(fragment), store.getActiveFragments())
    store.makeInactive(holder)
    // Making holder inactive leaves a null slot instead of shrinking the list, and removes the
    // fragment from the RetainedFragmentState held in secretKey.
    assertEquals(listOf(null), store.getActiveFragments())
    assertTrue(retained.isEmpty())
  }

  @Test
  fun savedStateReplacesAndRemoves() {
    val first = Bundle()
    val second = Bundle()
    // setSavedState returns the previous bundle for the key, and null removes the entry, so a
    // second null returns null.
    assertNull(store.setSavedState("key", first))
    assertSame(first, store.setSavedState("key", second))
    assertSame(second, store.setSavedState("key", null))
    assertNull(store.setSavedState("key", null))
  }
}
