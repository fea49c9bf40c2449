/*
 * Checks under Robolectric that a SecureStorageMigrator built from a context and an
 * ActionMode.Callback hands the callback wrappers around the compat mode and menu. Changes made
 * through those wrappers must reach the compat objects, and the same wrappers must be handed out
 * again for the same mode.
 */
package unnamed

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ActionModeTest {
  private val context = RuntimeEnvironment.getApplication()
  private val menu = object : RoboMenu(context), CompatMenu {}
  private val mode = PlainActionMode(context, menu)
  private val seen = ArrayList<Any?>()
  /**
   * seen records, in call order, each mode and menu the callback receives and each clicked item's
   * title. Indexes 0 and 1 come from the first create call, and 2 is either the click or the
   * second create's mode.
   */
  private val wrapper = SecureStorageMigrator(context, object : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
      seen.add(mode)
      seen.add(menu)
      mode.title = "Edit"
      menu.add("Copy")
      return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
      seen.add(item.title)
      mode.finish()
      return false
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onDestroyActionMode(mode: ActionMode) = Unit
  })

  @Test
  fun createAndClickReachWhatIsWrapped() {
    assertTrue(wrapper.onCreateActionMode(mode, menu))
    // The wrapper given to the callback holds the compat mode itself as source.
    assertSame(mode, (seen[0] as WrappedActionMode).source)
    assertEquals("Edit", mode.title)
    assertEquals("Copy", menu.getItem(0).title)
    val item = object : RoboMenuItem(context), CompatMenuItem {}
    item.setTitle("Paste")
    assertFalse(wrapper.onActionItemClicked(mode, item))
    assertEquals("Paste", seen[2])
    // The mode.finish() call in the callback reached PlainActionMode through
    // WrappedActionMode.finish.
    assertTrue(mode.finished)
  }

  @Test
  fun wrappersAreReused() {
    wrapper.onCreateActionMode(mode, menu)
    wrapper.onCreateActionMode(mode, menu)
    assertSame(seen[0], seen[2])
    assertSame(seen[1], seen[3])
    // A fresh PlainActionMode gets a different wrapper from the one made for the first mode.
    assertNotSame(seen[0], wrapper.getActionModeWrapper(PlainActionMode(context, menu)))
  }
}
