// Stand-in for the support library's action mode, handed to the action-mode callback wrapper: it
// keeps what is set on it and shows no bar.
package unnamed

import android.content.Context
import android.view.MenuInflater
import android.view.View

class PlainActionMode(private val context: Context, override val menu: CompatMenu) : CompatActionMode() {
  override var title: CharSequence? = null
  override var subtitle: CharSequence? = null
  override var customView: View? = null
  override val menuInflater: MenuInflater get() = MenuInflater(context)
  @JvmField var finished = false

  override fun setTitle(resId: Int) {
    title = context.getString(resId)
  }

  override fun setSubtitle(resId: Int) {
    subtitle = context.getString(resId)
  }

  // No bar to redraw.
  override fun invalidate() {}

  /**
   * Calls no onDestroyActionMode, unlike the library's modes.
   */
  override fun finish() {
    finished = true
  }
}
