/*
 * Runs under Robolectric with the application context. Both storage instances share StorageOptions
 * naming example_storage, which is where the reopened instance finds the wrapped key, so
 * decrypting needs the private half of the same key pair.
 */
package unnamed

import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Opens the storage cipher with an RSA key pair, encrypts two values, reopens it and decrypts them.
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val options = StorageOptions("example_storage", false)
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val wrapping = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    wrapping.init(Cipher.ENCRYPT_MODE, keyPair.public)
    // The encrypt-mode RSA cipher lets this instance wrap and store a new key.
    val storage = SecureStorageMigrator(context, wrapping, options)
    val first = storage.encrypt("first value".toByteArray())
    val second = storage.encrypt("second value".toByteArray())

    val unwrapping = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    unwrapping.init(Cipher.DECRYPT_MODE, keyPair.private)
    // The decrypt-mode cipher unwraps the key the first instance stored, so first and second
    // decrypt back to their text.
    val reopened = SecureStorageMigrator(context, unwrapping, options)
    println(String(reopened.decrypt(first)))
    println(String(reopened.decrypt(second)))
  }
}
