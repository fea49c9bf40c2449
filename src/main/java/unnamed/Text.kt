/*
 * Describes text ranges from start to end that carry either a spell-out marker or, through
 * LocaleTextAttribute, a locale tag.
 */
package unnamed

open class TextAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
  enum class Type { SPELL_OUT, LOCALE }
}

class LocaleTextAttribute(start: Int, end: Int, @JvmField val localeTag: String) : TextAttribute(start, end, Type.LOCALE)
