/*
 * Adapts a support library action mode to the platform android.view.ActionMode. WrappedActionMode
 * forwards each setter and getter to the CompatActionMode it holds in source, and getMenu wraps
 * that mode's menu in a WrappedMenu. WrappedMenu and WrappedMenuItem pass every Menu and MenuItem
 * call to the compat object through Kotlin interface delegation, and neither keeps the context it
 * is given. IndexedMap is a HashMap created with an initial capacity.
 */
package unnamed

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

// The support library's action mode, menu and menu item, handed in by the caller.
abstract class CompatActionMode {
  abstract var title: CharSequence?
  abstract var subtitle: CharSequence?
  abstract var customView: View?
  abstract val menu: CompatMenu
  abstract val menuInflater: MenuInflater

  abstract fun setTitle(resId: Int)

  abstract fun setSubtitle(resId: Int)

  abstract fun invalidate()

  abstract fun finish()
}

interface CompatMenu : Menu

interface CompatMenuItem : MenuItem

// An android.view.ActionMode that hands every call to the support library's mode.
class WrappedActionMode(private val context: Context, @JvmField val source: CompatActionMode) : ActionMode() {
  override fun setTitle(title: CharSequence?) {
    source.title = title
  }

  override fun setTitle(resId: Int) = source.setTitle(resId)

  override fun setSubtitle(subtitle: CharSequence?) {
    source.subtitle = subtitle
  }

  override fun setSubtitle(resId: Int) = source.setSubtitle(resId)

  override fun setCustomView(view: View?) {
    source.customView = view
  }

  override fun invalidate() = source.invalidate()

  override fun finish() = source.finish()

  /**
   * Builds a new WrappedMenu on every call, so two calls return distinct objects over the same
   * compat menu.
   */
  override fun getMenu(): Menu = WrappedMenu(context, source.menu)

  override fun getTitle(): CharSequence? = source.title

  override fun getSubtitle(): CharSequence? = source.subtitle

  override fun getCustomView(): View? = source.customView

  override fun getMenuInflater(): MenuInflater = source.menuInflater
}

class WrappedMenu(context: Context, menu: CompatMenu) : Menu by menu

class WrappedMenuItem(context: Context, item: CompatMenuItem) : MenuItem by item

class IndexedMap<K, V>(capacity: Int) : HashMap<K, V>(capacity)
