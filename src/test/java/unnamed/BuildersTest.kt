/*
 * Checks the parameter and key builders of SecureStorageMigrator kind 2. Its four fields keyName,
 * cipher, random and secretKey take inputs whose meaning depends on the build call. For MAC they
 * are key size, tag size, hash and variant. For AES-CTR-HMAC keys they are parameters, AES key,
 * HMAC key and ID. The AEAD builder reads its variant from secretKey. Each refusal is checked by
 * exception type and exact message.
 */
package unnamed

import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.function.ThrowingRunnable

class BuildersTest {
  /**
   * Assigns the raw fields directly, so a test can put any type, or null, in each slot.
   */
  private fun builder(keyName: Any?, cipher: Any?, random: Any?, secretKey: Any?) =
    SecureStorageMigrator(2, false).also {
      it.keyName = keyName
      it.cipher = cipher
      it.random = random
      it.secretKey = secretKey
    }

  /**
   * Passes only when call throws an instance of type whose message equals message exactly.
   */
  private fun <T : Throwable> assertFails(type: Class<T>, message: String, call: ThrowingRunnable) =
    assertEquals(message, assertThrows(type, call).message)

  @Test
  fun aeadParameters() {
    val aead = builder(null, null, null, PrefixVariant.TINK)
    // The default IV and tag sizes are 12 and 16 bytes, as the expected IvAeadParameters(32, 12,
    // 16, TINK) shows.
    aead.setKeySizeBytes(32)
    aead.useDefaultIvSize()
    aead.useDefaultTagSize()
    assertEquals(IvAeadParameters(32, 12, 16, PrefixVariant.TINK), aead.buildIvAeadParameters())
    // Changing only the IV to 16 keeps the key size, tag size and variant, so the tagged build
    // gives (32, 16, 16, TINK).
    aead.setIvSizeBytes(16)
    assertEquals(TaggedAeadParameters(32, 16, 16, PrefixVariant.TINK), aead.buildTaggedAeadParameters())
  }

  @Test
  fun aeadRefusals() {
    val aead = builder(null, null, null, null)
    val invalid = GeneralSecurityException::class.java
    // Key sizes other than 16, 24 and 32 fail at the setter with the narrower
    // InvalidAlgorithmParameterException; the IV setter accepts only 12 or 16.
    assertFails(InvalidAlgorithmParameterException::class.java,
      "Invalid key size 20; only 16-byte, 24-byte and 32-byte AES keys are supported") { aead.setKeySizeBytes(20) }
    assertFails(invalid, "Invalid IV size in bytes 8; acceptable values have 12 or 16 bytes") { aead.setIvSizeBytes(8) }
    assertFails(invalid, "Key size is not set") { aead.buildIvAeadParameters() }
    aead.setKeySizeBytes(16)
    assertFails(invalid, "IV size is not set") { aead.buildIvAeadParameters() }
    // The tagged build reports the missing variant while the IV is also unset, so it checks the
    // variant before the IV size.
    assertFails(invalid, "Variant is not set") { aead.buildTaggedAeadParameters() }
    aead.useDefaultIvSize()
    aead.secretKey = PrefixVariant.CRUNCHY
    // Key, IV and variant are now set, so only the tag size is still missing.
    assertFails(invalid, "Tag size is not set") { aead.buildIvAeadParameters() }
  }

  @Test
  fun macParameters() {
    // Here 20 is the largest tag SHA1 allows, so this build succeeds with key size 16, tag size
    // 20, SHA1 and TINK.
    assertEquals(MacParams(16, 20, MacVariant.TINK, MacHash.SHA1), builder(16, 20, MacHash.SHA1, MacVariant.TINK).buildMacParams())
    val invalid = GeneralSecurityException::class.java
    // A key size of 15 is below the 16-byte minimum. The tag bounds below are checked only as
    // GeneralSecurityException: minimum 10, maximum 20 for SHA1 and 64 for SHA512.
    assertFails(InvalidAlgorithmParameterException::class.java, "Invalid key size in bytes 15; must be at least 16 bytes") {
      builder(15, 16, MacHash.SHA256, MacVariant.TINK).buildMacParams()
    }
    assertFails(invalid, "Invalid tag size in bytes 9; must be at least 10 bytes") {
      builder(16, 9, MacHash.SHA256, MacVariant.TINK).buildMacParams()
    }
    assertFails(invalid, "Invalid tag size in bytes 21; can be at most 20 bytes for SHA1") {
      builder(16, 21, MacHash.SHA1, MacVariant.TINK).buildMacParams()
    }
    assertFails(invalid, "Invalid tag size in bytes 65; can be at most 64 bytes for SHA512") {
      builder(32, 65, MacHash.SHA512, MacVariant.NO_PREFIX).buildMacParams()
    }
    assertFails(invalid, "hash type is not set") { builder(16, 16, null, MacVariant.TINK).buildMacParams() }
  }

  private fun material(size: Int) = SecretKeyMaterial(ImmutableBytes(ByteArray(size)))

  /**
   * The parameters always ask for a 16-byte AES key and a 32-byte HMAC key; aesSize and hmacSize
   * let a test supply a length that does not match.
   */
  private fun key(variant: PrefixVariant, id: Int?, aesSize: Int = 16, hmacSize: Int = 32) =
    builder(AesCtrHmacParams(16, 32, variant), material(aesSize), material(hmacSize), id).buildAesCtrHmacKey()!!

  @Test
  fun aesCtrHmacKeyPrefixes() {
    assertArrayEquals(ByteArray(0), key(PrefixVariant.NO_PREFIX, null).outputPrefix.bytes)
    // CRUNCHY starts with byte 0 and TINK with byte 1, each followed by the ID as four big-endian
    // bytes: 0x01020304 gives 0,1,2,3,4 and 256 gives 1,0,0,1,0.
    assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4), key(PrefixVariant.CRUNCHY, 0x01020304).outputPrefix.bytes)
    assertArrayEquals(byteArrayOf(1, 0, 0, 1, 0), key(PrefixVariant.TINK, 256).outputPrefix.bytes)
  }

  @Test
  fun aesCtrHmacKeyRefusals() {
    val invalid = GeneralSecurityException::class.java
    assertFails(invalid, "AES key size mismatch") { key(PrefixVariant.TINK, 1, aesSize = 32) }
    assertFails(invalid, "HMAC key size mismatch") { key(PrefixVariant.TINK, 1, hmacSize = 16) }
    // NO_PREFIX parameters refuse any ID and TINK parameters refuse a null one, in line with
    // hasIdRequirement.
    assertFails(invalid, "Cannot create key with ID requirement with parameters without ID requirement") {
      key(PrefixVariant.NO_PREFIX, 1)
    }
    assertFails(invalid, "Cannot create key without ID requirement with parameters with ID requirement") {
      key(PrefixVariant.TINK, null)
    }
    // With every field null, missing parameters are reported rather than missing key material.
    assertFails(invalid, "Cannot build without parameters") { builder(null, null, null, null).buildAesCtrHmacKey() }
    assertFails(invalid, "Cannot build without key material") {
      builder(AesCtrHmacParams(16, 32, PrefixVariant.TINK), material(16), null, 1).buildAesCtrHmacKey()
    }
  }
}
