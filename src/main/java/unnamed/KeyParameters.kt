/*
 * Declares the value types for AEAD, MAC and AES-CTR-HMAC parameters and keys, along with helpers
 * that throw on invalid input. Errors.fail raises GeneralSecurityException with the given message.
 * failWith raises IllegalStateException with the value appended to the message. OutputPrefixes
 * builds the bytes placed before output: either empty, or a start byte followed by the key ID.
 */
package unnamed

import java.nio.ByteBuffer
import java.security.GeneralSecurityException

object Errors {
  @JvmStatic
  fun fail(message: String) {
    throw GeneralSecurityException(message)
  }

  @JvmStatic
  fun failWith(value: Any?, message: String) {
    throw IllegalStateException(message + value)
  }
}

enum class PrefixVariant { TINK, CRUNCHY, NO_PREFIX }

enum class MacVariant { TINK, CRUNCHY, NO_PREFIX }

enum class MacHash { SHA1, SHA224, SHA256, SHA384, SHA512 }

data class IvAeadParameters(val keySizeBytes: Int, val ivSizeBytes: Int, val tagSizeBytes: Int, val variant: PrefixVariant)

data class TaggedAeadParameters(val keySizeBytes: Int, val ivSizeBytes: Int, val tagSizeBytes: Int, val variant: PrefixVariant)

data class MacParams(val keySizeBytes: Int, val tagSizeBytes: Int, val variant: MacVariant, val hash: MacHash)

class AesCtrHmacParams(@JvmField val aesKeySizeBytes: Int, @JvmField val hmacKeySizeBytes: Int, @JvmField val variant: PrefixVariant) {
  /**
   * Only NO_PREFIX parameters go without an ID; TINK and CRUNCHY both require one.
   */
  fun hasIdRequirement(): Boolean = variant != PrefixVariant.NO_PREFIX
}

/**
 * Copies the array on the way in and again on each read, so changing the caller's array or a
 * returned array never alters the stored bytes.
 */
class ImmutableBytes(bytes: ByteArray) {
  private val data = bytes.clone()
  val bytes: ByteArray get() = data.clone()
}

class SecretKeyMaterial(@JvmField val material: ImmutableBytes)

object OutputPrefixes {
  @JvmField val EMPTY = ImmutableBytes(ByteArray(0))

  /**
   * A null id throws NullPointerException from the !! before any prefix is built.
   */
  @JvmStatic fun tinkPrefix(id: Int?): ImmutableBytes = prefix(1, id!!)

  @JvmStatic fun crunchyPrefix(id: Int?): ImmutableBytes = prefix(0, id!!)

  // The start byte, then the ID as 4 big-endian bytes.
  private fun prefix(start: Byte, id: Int) = ImmutableBytes(ByteBuffer.allocate(5).put(start).putInt(id).array())
}

class AesCtrHmacKey(
  @JvmField val parameters: AesCtrHmacParams,
  @JvmField val aesKey: SecretKeyMaterial,
  @JvmField val hmacKey: SecretKeyMaterial,
  @JvmField val outputPrefix: ImmutableBytes,
  @JvmField val id: Int?,
)
