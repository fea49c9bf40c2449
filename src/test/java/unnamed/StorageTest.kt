/*
 * Checks the storage cipher and the migration callbacks. Opening with an RSA cipher in encrypt
 * mode wraps a new key, and in decrypt mode unwraps the stored one. Outputs round-trip across
 * reopening, differ on each call, and fail when tampered with or after deleteKey. On success the
 * migration callback finishes the target. On error it either reports a wrapped exception or, with
 * resetOnError, clears the preferences and reports success.
 */
package unnamed

import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
  private val context = RuntimeEnvironment.getApplication()
  private val options = StorageOptions("storage_test", false)
  /**
   * One key pair serves both modes, so a decrypt-mode open can unwrap what an encrypt-mode open
   * stored.
   */
  private val keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair()

  private fun open(mode: Int): SecureStorageMigrator {
    val wrapping = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    wrapping.init(mode, if (mode == Cipher.ENCRYPT_MODE) keyPair.public else keyPair.private)
    return SecureStorageMigrator(context, wrapping, options)
  }

  @Test
  fun roundTripAcrossReopen() {
    val output = open(Cipher.ENCRYPT_MODE).encrypt("hello".toByteArray())
    // Five bytes of text give 33 bytes of output, so each value grows by 28 bytes.
    assertEquals(33, output.size)
    assertEquals("hello", String(open(Cipher.DECRYPT_MODE).decrypt(output)))
  }

  @Test
  fun tamperedOutputAndDeletedKeyFail() {
    val storage = open(Cipher.ENCRYPT_MODE)
    val output = storage.encrypt("hello".toByteArray())
    // Two encryptions of the same text differ, so the output is not determined by the text alone.
    assertFalse(output.contentEquals(storage.encrypt("hello".toByteArray())))
    // Changing one byte of the output makes decryption throw AEADBadTagException instead of
    // returning altered text.
    val tampered = output.clone().also { it[20] = (it[20] + 1).toByte() }
    assertThrows(AEADBadTagException::class.java) { storage.decrypt(tampered) }
    storage.deleteKey(context)
    // An encrypt-mode cipher can only wrap a new key: the old one is gone.
    assertThrows(AEADBadTagException::class.java) { open(Cipher.ENCRYPT_MODE).decrypt(output) }
  }

  private class Recorder : ResultCallback<Void?> {
    var successes = 0
    var error: Exception? = null

    override fun onSuccess(result: Void?) {
      successes++
    }

    override fun onError(error: Exception) {
      this.error = error
    }
  }

  /**
   * The algorithm name passed last appears in the error message when migration fails.
   */
  private fun migrate(resetOnError: Boolean, target: StorageTarget, callback: Recorder) =
    SecureStorageMigrator(StorageBackend(StorageOptions("storage_test", resetOnError)), target, callback, "AES/GCM")

  @Test
  fun migrationSuccessFinishesTarget() {
    val target = StorageTarget(context.getSharedPreferences("data", 0))
    val callback = Recorder()
    migrate(false, target, callback).onSuccess(null)
    assertTrue(target.migrationFinished)
    assertEquals(1, callback.successes)
  }

  @Test
  fun migrationErrorResetsOrReports() {
    val preferences = context.getSharedPreferences("data", 0)
    preferences.edit().putString("entry", "value").commit()
    val failure = Exception("bad key")
    val kept = StorageTarget(preferences)
    val reported = Recorder()
    // Without resetOnError the data stays and the target stays unfinished. The callback gets a new
    // exception that names the algorithm and carries the failure as its cause.
    migrate(false, kept, reported).onError(failure)
    assertEquals("value", preferences.getString("entry", null))
    assertFalse(kept.migrationFinished)
    assertEquals(
      "Migration failed after algorithm change (AES/GCM). Enable resetOnError=true or call deleteAll().",
      reported.error!!.message,
    )
    assertSame(failure, reported.error!!.cause)

    val reset = StorageTarget(preferences)
    val callback = Recorder()
    // With resetOnError the failure is not passed on: deleteAll clears the preferences, the
    // migration is marked finished and onSuccess runs once.
    migrate(true, reset, callback).onError(failure)
    assertTrue(preferences.all.isEmpty())
    assertTrue(reset.migrationFinished)
    assertEquals(1, callback.successes)
    assertNull(callback.error)
  }
}
