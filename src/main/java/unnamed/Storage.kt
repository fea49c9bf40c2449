package unnamed

import android.content.Context
import android.content.SharedPreferences

// Encrypts and decrypts the stored values; deleteKey removes the key that does it.
interface DataCipher {
  fun encrypt(input: ByteArray): ByteArray

  fun decrypt(input: ByteArray): ByteArray

  fun deleteKey(context: Context)
}

interface ResultCallback<T> {
  fun onSuccess(result: T)

  fun onError(error: Exception)
}

// The storage's options: the shared-preferences file that holds the wrapped key, and whether a
// failed migration deletes all data.
class StorageOptions(private val preferencesName: String, @JvmField val resetOnError: Boolean) {
  fun preferencesName(): String = preferencesName
}

// The stored data that a migration works on, and whether its migration has finished.
class StorageTarget(@JvmField val preferences: SharedPreferences) {
  @JvmField var migrationFinished = false
}

class StorageBackend(@JvmField val config: StorageOptions) {
  fun deleteAll(target: StorageTarget, callback: ResultCallback<Void?>) {
    // commit, unlike apply, writes before it returns, so onSuccess follows the write.
    target.preferences.edit().clear().commit()
    callback.onSuccess(null)
  }

  companion object {
    @JvmStatic
    fun finishMigration(target: StorageTarget) {
      // Only sets the flag and leaves the stored data untouched.
      target.migrationFinished = true
    }
  }
}
