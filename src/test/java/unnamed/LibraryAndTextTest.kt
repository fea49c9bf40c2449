/*
 * Checks two SecureStorageMigrator roles. Kind 10 finds the flutter library file in the app's lib
 * directory, and logs formatted messages under the flutter tag only when a LogSink is set. Kind 0,
 * built with false, turns a text value, a URL, a locale tag and an attribute list into a
 * SpannableString.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibraryAndTextTest {
  private val context = RuntimeEnvironment.getApplication()
  private val helper = SecureStorageMigrator(10)

  @Test
  fun libraryFileAndLoggedMessage() {
    assertEquals(File(context.getDir("lib", 0), System.mapLibraryName("flutter")), helper.getFlutterLibraryFile(context))
    helper.secretKey = object : LogSink {}
    val locale = Locale.getDefault()
    // The default locale is switched to one that writes 1,5, so the expected 1.5 shows the message
    // does not follow the default locale; finally restores it.
    Locale.setDefault(Locale.GERMANY)
    try {
      helper.log("%d files, %.1f MB", 3, 1.5)
    } finally {
      Locale.setDefault(locale)
    }
    assertEquals("3 files, 1.5 MB", ShadowLog.getLogsForTag("flutter").single().msg)
  }

  @Test
  fun noSinkLogsNothing() {
    helper.log("%d files", 3)
    assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty())
  }

  /**
   * The text goes in keyName, the URL in random, the whole-text locale tag in cipher and the
   * attribute list in secretKey.
   */
  private fun text(value: String?, url: String?, localeTag: String?, attributes: List<TextAttribute>?) =
    SecureStorageMigrator(0, false).also {
      it.keyName = value
      it.random = url
      it.cipher = localeTag
      it.secretKey = attributes
    }.toSpannableString()

  @Test
  fun attributesUrlAndLocaleBecomeSpans() {
    val attributes = listOf(TextAttribute(5, 8, TextAttribute.Type.SPELL_OUT), LocaleTextAttribute(0, 4, "fr-FR"))
    val string = text("Call 911 now", "https://example.org", "de-DE", attributes)!!
    val tts = string.getSpans(0, string.length, TtsSpan::class.java).single()
    // A SPELL_OUT attribute becomes a verbatim TtsSpan over its own range, 5 to 8, which covers
    // the digits 911.
    assertEquals(listOf(TtsSpan.TYPE_VERBATIM, 5, 8), listOf(tts.type, string.getSpanStart(tts), string.getSpanEnd(tts)))
    val locales = string.getSpans(0, string.length, LocaleSpan::class.java)
      .map { listOf(it.locale!!.toLanguageTag(), string.getSpanStart(it), string.getSpanEnd(it)) }
    // The attribute's locale covers 0 to 4, while the locale field and the URL cover all 12
    // characters.
    assertEquals(setOf(listOf("fr-FR", 0, 4), listOf("de-DE", 0, 12)), locales.toSet())
    val url = string.getSpans(0, string.length, URLSpan::class.java).single()
    assertEquals(listOf("https://example.org", 0, 12), listOf(url.url, string.getSpanStart(url), string.getSpanEnd(url)))
  }

  @Test
  fun emptyAndNullCases() {
    // Null text gives a null result, and plain text with empty URL and locale and no attributes
    // carries no spans.
    assertNull(text(null, "https://example.org", "de-DE", null))
    val string = text("plain", "", "", null)!!
    assertEquals(0, string.getSpans(0, string.length, Any::class.java).size)
  }
}
