/*
 * Packs many unrelated roles into one class: each constructor sets kind and fills four untyped
 * slots, and each method casts those slots to the types its role needs, so a method works only on
 * an instance built by the matching constructor. Roles include an AES-GCM data cipher whose
 * 256-bit key is kept wrapped in shared preferences, a migration result callback, a fragment
 * store, an action-mode callback adapter, a named message channel, a one-shot initializer runner,
 * builders for AEAD and MAC parameters, and a text-to-spannable converter. The builders report
 * missing fields through Errors.fail and return null.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.Serializable
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

class SecureStorageMigrator : ResultCallback<Void?>, DataCipher {
  // Selects which of the combined roles this instance plays.
  @JvmField val kind: Int
  /**
   * Role-dependent slots, for example the preferences name, fragment list, key size, mutex, text
   * or channel name here; the methods below show which type each role expects.
   */
  @JvmField var keyName: Any? = null
  @JvmField var cipher: Any? = null
  @JvmField var random: Any? = null
  @JvmField var secretKey: Any? = null

  // The AES key is stored wrapped by the given cipher in the options' shared preferences.
  @Throws(
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  constructor(context: Context, cipher: Cipher?, options: StorageOptions) {
    kind = 13
    val preferencesName = options.preferencesName()
    keyName = preferencesName
    val random = SecureRandom()
    this.random = random
    var wrappingCipher = cipher
    if (wrappingCipher == null) {
      wrappingCipher = Cipher.getInstance("AES/GCM/NoPadding")
    }
    val sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    val storedKey =
      sharedPreferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
    val spec: SecretKeySpec
    // A stored key is unwrapped with the given cipher. Otherwise a fresh 32-byte key is generated,
    // wrapped, Base64-encoded and saved with apply(), which writes asynchronously, so the
    // preference may not be on disk yet when the constructor returns.
    if (storedKey != null) {
      // The same flag is used when the wrapped key is written.
      val keyBytes = wrappingCipher.doFinal(Base64.decode(storedKey, Base64.DEFAULT))
      spec = SecretKeySpec(keyBytes, "AES")
    } else {
      val keyBytes = ByteArray(32)
      random.nextBytes(keyBytes)
      spec = SecretKeySpec(keyBytes, "AES")
      val wrappedKey = wrappingCipher.doFinal(keyBytes)
      val editor = sharedPreferences.edit()
      editor.putString(
        "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
        Base64.encodeToString(wrappedKey, Base64.DEFAULT),
      )
      editor.apply()
    }
    secretKey = spec
    // This data cipher is separate from the wrapping cipher; encrypt and decrypt re-init it with a
    // new GCM spec on every call.
    this.cipher = Cipher.getInstance("AES/GCM/NoPadding")
  }

  /**
   * When the scope's context has no job element, no completion listener is registered and
   * onComplete is never hooked up here.
   */
  constructor(scope: ScopeHolder, onComplete: CompletionCallback, consumer: MessageConsumer?) {
    kind = 12
    keyName = scope
    cipher = consumer
    random = Channel<Any?>(Channel.UNLIMITED)
    secretKey = PendingCount(8)
    val job = scope.context().getElement(CoreSupport.JOB_KEY) as JobCore?
    if (job != null) {
      val listener = ScopeCompletionListener(onComplete, this)
      job.invokeOnCompletion(true, CompletionHandlerAdapter(1, listener))
    }
  }

  /**
   * All four slots stay null and flag is ignored, so the setters below must fill the slots before
   * a builder is called.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
  }

  /**
   * Kinds 10 and 11 get their own containers. Any other kind gets the fragment-store layout: the
   * added list in keyName, the active holder map in cipher and the saved-state map in random.
   */
  constructor(kind: Int) {
    this.kind = kind
    when (kind) {
      10 -> {
        keyName = HashSet<Any?>()
        cipher = LibraryLoader()
        random = CoreSupport(16)
      }
      11 -> {
        keyName = HashMap<Any?, Any?>()
        cipher = HashMap<Any?, Any?>()
        random = HashMap<Any?, Any?>()
        secretKey = HashMap<Any?, Any?>()
      }
      else -> {
        keyName = ArrayList<Any?>()
        cipher = HashMap<Any?, Any?>()
        random = HashMap<Any?, Any?>()
      }
    }
  }

  /**
   * Each map is copied, so later changes to this instance leave the snapshot's maps untouched; the
   * copies are shallow.
   */
  constructor(snapshot: MapSnapshot) {
    kind = 11
    keyName = HashMap(snapshot.firstMap)
    cipher = HashMap(snapshot.secondMap)
    random = HashMap(snapshot.thirdMap)
    secretKey = HashMap(snapshot.fourthMap)
  }

  /**
   * The task queue is optional; setMessageHandler checks it to decide how the handler is
   * registered.
   */
  constructor(transport: MessageTransport?, name: String?, codec: Codec?, taskQueue: CoreSupport?) {
    kind = 4
    cipher = transport
    keyName = name
    random = codec
    secretKey = taskQueue
  }

  /**
   * random caches one wrapper per action mode, and secretKey caches one wrapped menu per native
   * menu.
   */
  constructor(context: Context?, callback: ActionMode.Callback?) {
    kind = 14
    cipher = context
    keyName = callback
    random = ArrayList<WrappedActionMode?>()
    secretKey = IndexedMap<Menu, Menu>(0)
  }

  constructor(cipher: Cipher?) {
    kind = 5
    keyName = null
    this.cipher = cipher
    random = null
    secretKey = null
  }

  /**
   * The signal starts incomplete, and runIfNeeded completes it after the initializers run. The
   * initializers are copied into a new list, so later changes to the caller's list are not seen.
   */
  constructor(store: DataStoreCore?, initializers: List<*>) {
    kind = 6
    random = store
    keyName = Mutex()
    val signal: JobCore = CompletionSignal(true)
    signal.initParent(null)
    cipher = signal
    secretKey = initializers.toList()
  }

  constructor(name: String?, parts: Array<String>?, value: String?, definition: Definition?) {
    kind = 15
    keyName = name
    random = parts
    cipher = value
    secretKey = definition
  }

  /**
   * The algorithm string is used only to build the error message in onError.
   */
  constructor(backend: StorageBackend?, target: StorageTarget?, callback: ResultCallback<Void?>?, algorithm: String?) {
    kind = 7
    secretKey = backend
    cipher = target
    random = callback
    keyName = algorithm
  }

  fun useDefaultIvSize() {
    // 12 bytes is the standard GCM nonce length.
    cipher = 12
  }

  @Throws(GeneralSecurityException::class)
  fun setIvSizeBytes(size: Int) {
    // Only 12 or 16 is accepted; for example, 8 throws before the slot changes.
    if (size != 12 && size != 16) {
      throw GeneralSecurityException(
        String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", size)
      )
    }
    cipher = size
  }

  @Throws(InvalidAlgorithmParameterException::class)
  fun setKeySizeBytes(size: Int) {
    // These are the AES-128, AES-192 and AES-256 key lengths.
    if (size != 16 && size != 24 && size != 32) {
      throw InvalidAlgorithmParameterException(
        String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", size)
      )
    }
    keyName = size
  }

  fun setMessageHandler(handler: IncomingMessageHandler?) {
    // The channel name, optional queue and transport come from the kind-4 constructor.
    val name = keyName as String
    val taskQueue = secretKey as CoreSupport?
    val transport = cipher as MessageTransport
    // A non-null handler is wrapped before registration, and a null handler is passed through to
    // clear the registration.
    if (taskQueue != null) {
      transport.setHandlerOnQueue(name, if (handler != null) DispatchingHandler(this, 11, handler) else null, taskQueue)
      return
    }
    transport.setHandler(name, if (handler != null) DispatchingHandler(this, 11, handler) else null)
  }

  // Stores the state under the key, or removes the key when the state is null; returns the previous state.
  fun setSavedState(key: String?, state: Bundle?): Bundle? {
    val states = random as HashMap<String?, Bundle>
    if (state != null) {
      return states.put(key, state)
    }
    return states.remove(key)
  }

  fun useDefaultTagSize() {
    // 16 bytes is a 128-bit authentication tag.
    random = 16
  }

  // Output is the 12-byte IV followed by the GCM ciphertext.
  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
  )
  /**
   * Example: a 5-byte input gives 21 bytes from doFinal (5 plus the 16-byte tag), so the output is
   * 33 bytes.
   */
  override fun encrypt(input: ByteArray): ByteArray {
    val iv = ByteArray(12)
    (random as SecureRandom).nextBytes(iv)
    val spec = GCMParameterSpec(128, iv)
    val cipher = this.cipher as Cipher
    cipher.init(Cipher.ENCRYPT_MODE, secretKey as SecretKeySpec, spec)
    val encrypted = cipher.doFinal(input)
    val output = ByteArray(encrypted.size + 12)
    System.arraycopy(iv, 0, output, 0, 12)
    System.arraycopy(encrypted, 0, output, 12, encrypted.size)
    return output
  }

  /**
   * Once the entry is removed, the next run of the key-loading constructor generates a new key, so
   * data encrypted under the old key cannot be decrypted by that new instance.
   */
  override fun deleteKey(context: Context) {
    context.getSharedPreferences(keyName as String, Context.MODE_PRIVATE).edit()
      .remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
  }

  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
  )
  /**
   * This reverses encrypt: the first 12 bytes are the IV, and the rest is ciphertext plus tag.
   * Input shorter than 12 bytes fails at the first copy. Altered data or a wrong key makes doFinal
   * throw AEADBadTagException, a subclass of BadPaddingException.
   */
  override fun decrypt(input: ByteArray): ByteArray {
    val iv = ByteArray(12)
    System.arraycopy(input, 0, iv, 0, 12)
    val length = input.size - 12
    val encrypted = ByteArray(length)
    System.arraycopy(input, 12, encrypted, 0, length)
    val spec = GCMParameterSpec(128, iv)
    val cipher = this.cipher as Cipher
    cipher.init(Cipher.DECRYPT_MODE, secretKey as SecretKeySpec, spec)
    return cipher.doFinal(encrypted)
  }

  fun addFragment(fragment: HostedFragment) {
    // The duplicate check runs outside the lock and only the add is synchronized. A duplicate goes
    // to Errors.failWith instead of being added.
    if (!(keyName as ArrayList<HostedFragment>).contains(fragment)) {
      synchronized(keyName as ArrayList<HostedFragment>) {
        (keyName as ArrayList<HostedFragment>).add(fragment)
      }
      fragment.added = true
      return
    }
    Errors.failWith(fragment, "Fragment already added: ")
  }

  /**
   * Slots are parameters in keyName, AES material in cipher, HMAC material in random and the
   * optional ID in secretKey. Each check below must pass in order, and each failure goes to
   * Errors.fail with null returned.
   */
  fun buildAesCtrHmacKey(): AesCtrHmacKey? {
    val parameters = keyName as AesCtrHmacParams?
    if (parameters != null) {
      val aesKey = cipher as SecretKeyMaterial?
      if (aesKey != null) {
        val hmacKey = random as SecretKeyMaterial?
        if (hmacKey != null) {
          if (parameters.aesKeySizeBytes == aesKey.material.bytes.size) {
            if (parameters.hmacKeySizeBytes == hmacKey.material.bytes.size) {
              // The ID must be present exactly when the parameters require one, in either
              // direction.
              if (parameters.hasIdRequirement() && (secretKey as Int?) == null) {
                Errors.fail("Cannot create key without ID requirement with parameters with ID requirement")
                return null
              }
              if (!parameters.hasIdRequirement() && (secretKey as Int?) != null) {
                Errors.fail("Cannot create key with ID requirement with parameters without ID requirement")
                return null
              }
              val variant = parameters.variant
              val prefix: ImmutableBytes
              // The variant picks the output prefix: NO_PREFIX gives the empty prefix, and CRUNCHY
              // or TINK derive one from the ID.
              if (variant == PrefixVariant.NO_PREFIX) {
                prefix = OutputPrefixes.EMPTY
              } else if (variant == PrefixVariant.CRUNCHY) {
                prefix = OutputPrefixes.crunchyPrefix(secretKey as Int?)
              } else {
                if (variant != PrefixVariant.TINK) {
                  Errors.failWith(variant, "Unknown AesCtrHmacAeadParameters.Variant: ")
                  return null
                }
                prefix = OutputPrefixes.tinkPrefix(secretKey as Int?)
              }
              return AesCtrHmacKey(
                parameters,
                aesKey,
                hmacKey,
                prefix,
                secretKey as Int?,
              )
            }
            Errors.fail("HMAC key size mismatch")
            return null
          }
          Errors.fail("AES key size mismatch")
          return null
        }
      }
      Errors.fail("Cannot build without key material")
      return null
    }
    Errors.fail("Cannot build without parameters")
    return null
  }

  /**
   * Slots are key size in keyName, IV size in cipher, tag size in random and variant in secretKey.
   * The IV size is checked before the variant here, the reverse of buildTaggedAeadParameters.
   */
  fun buildIvAeadParameters(): IvAeadParameters? {
    val keySize = keyName as Int?
    if (keySize != null) {
      if ((cipher as Int?) != null) {
        if ((secretKey as PrefixVariant?) != null) {
          if ((random as Int?) != null) {
            return IvAeadParameters(keySize, cipher as Int, random as Int, secretKey as PrefixVariant)
          }
          Errors.fail("Tag size is not set")
          return null
        }
        Errors.fail("Variant is not set")
        return null
      }
      Errors.fail("IV size is not set")
      return null
    }
    Errors.fail("Key size is not set")
    return null
  }

  /**
   * The slot layout matches buildIvAeadParameters, but the variant is checked before the IV size,
   * so the same missing fields can give a different error message.
   */
  fun buildTaggedAeadParameters(): TaggedAeadParameters? {
    val keySize = keyName as Int?
    if (keySize != null) {
      if ((secretKey as PrefixVariant?) != null) {
        if ((cipher as Int?) != null) {
          if ((random as Int?) != null) {
            return TaggedAeadParameters(keySize, cipher as Int, random as Int, secretKey as PrefixVariant)
          }
          Errors.fail("Tag size is not set")
          return null
        }
        Errors.fail("IV size is not set")
        return null
      }
      Errors.fail("Variant is not set")
      return null
    }
    Errors.fail("Key size is not set")
    return null
  }

  @Throws(GeneralSecurityException::class)
  fun buildMacParams(): MacParams? {
    val keySize = keyName as Int?
    if (keySize != null) {
      if ((cipher as Int?) != null) {
        if ((random as MacHash?) != null) {
          if ((secretKey as MacVariant?) != null) {
            if (keySize < 16) {
              throw InvalidAlgorithmParameterException(
                String.format("Invalid key size in bytes %d; must be at least 16 bytes", keySize)
              )
            }
            val tagSize = cipher as Int
            val hash = random as MacHash
            // A tag must be at least 10 bytes and at most the digest length: 20 for SHA1, 28 for
            // SHA224, 32 for SHA256, 48 for SHA384 and 64 for SHA512. For example, SHA256 with 33
            // throws.
            if (tagSize < 10) {
              throw GeneralSecurityException(
                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize)
              )
            }
            if (hash == MacHash.SHA1) {
              if (tagSize > 20) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize)
                )
              }
            } else if (hash == MacHash.SHA224) {
              if (tagSize > 28) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize)
                )
              }
            } else if (hash == MacHash.SHA256) {
              if (tagSize > 32) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize)
                )
              }
            } else if (hash == MacHash.SHA384) {
              if (tagSize > 48) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize)
                )
              }
            } else {
              if (hash != MacHash.SHA512) {
                Errors.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
                return null
              }
              if (tagSize > 64) {
                throw GeneralSecurityException(
                  String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize)
                )
              }
            }
            return MacParams(keySize, tagSize, secretKey as MacVariant, hash)
          }
          Errors.fail("variant is not set")
          return null
        }
        Errors.fail("hash type is not set")
        return null
      }
      Errors.fail("tag size is not set")
      return null
    }
    Errors.fail("key size is not set")
    return null
  }

  override fun onSuccess(result: Void?) {
    Log.i("FlutterSecureStorage", "Data migration completed successfully!")
    // The migration is finished on the target before the caller's callback hears of success.
    StorageBackend.finishMigration(cipher as StorageTarget)
    (random as ResultCallback<Void?>).onSuccess(null)
  }

  override fun onError(error: Exception) {
    val callback = random as ResultCallback<Void?>
    val target = cipher as StorageTarget
    Log.e("FlutterSecureStorage", "Data migration failed: " + error.message, error)
    val backend = secretKey as StorageBackend
    // With resetOnError, the caller's callback is handed to deleteAll instead of being told of the
    // error. finishMigration is called only on this path.
    if (backend.config.resetOnError) {
      Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
      backend.deleteAll(target, callback)
      StorageBackend.finishMigration(target)
      return
    }
    Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
    // The message names the algorithm from the kind-7 constructor, and the original error is kept
    // as the cause.
    val message = "Migration failed after algorithm change (" + keyName as String +
      "). Enable resetOnError=true or call deleteAll()."
    callback.onError(Exception(message, error))
  }

  /**
   * keyName is the text, and each attribute adds a span over its own range. Ordinal 0 adds a
   * verbatim TTS span, ordinal 1 adds a locale span, and any other type is skipped. A non-empty
   * URL or locale then spans the whole text.
   */
  fun toSpannableString(): SpannableString? {
    if ((keyName as String?) == null) {
      return null
    }
    val string = SpannableString(keyName as String)
    val attributes = secretKey as List<TextAttribute>?
    if (attributes != null) {
      for (attribute in attributes) {
        val type = attribute.type.ordinal
        if (type != 0) {
          if (type != 1) {
            continue
          }
          val locale = Locale.forLanguageTag((attribute as LocaleTextAttribute).localeTag)
          string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
          continue
        }
        string.setSpan(
          TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(),
          attribute.start,
          attribute.end,
          0,
        )
      }
    }
    val url = random as String?
    if (url != null && !url.isEmpty()) {
      string.setSpan(URLSpan(url), 0, (keyName as String).length, 0)
    }
    val localeTag = cipher as String?
    if (localeTag != null && !localeTag.isEmpty()) {
      val locale = Locale.forLanguageTag(localeTag)
      string.setSpan(LocaleSpan(locale), 0, (keyName as String).length, 0)
    }
    return string
  }

  /**
   * With initializers, the initial state is computed under the update coordinator's lock through
   * InitBlock. Without them, it is read directly. Either result is offered to the cache.
   */
  suspend fun runInitializers() {
    val store = random as DataStoreCore
    val state: CachedState
    val initializers = secretKey as List<*>?
    if (initializers != null && !initializers.isEmpty()) {
      state = store.updateCoordinator().runLocked(InitBlock(store, this, null))
    } else {
      state = DataStoreCore.readInitial(store, false)
    }
    store.cache.tryUpdate(state)
  }

  fun getActiveFragment(who: String?): HostedFragment? {
    // Null comes back both for an unknown key and for a slot that makeInactive cleared to null.
    val holder = (cipher as HashMap<String?, FragmentStateHolder?>).get(who)
    if (holder != null) {
      return holder.fragment
    }
    return null
  }

  /**
   * Each active fragment is checked, and when it does not match, the search recurses into its
   * child coordinator's store. The first match wins.
   */
  fun findFragmentByWho(who: String): HostedFragment? {
    for (holder in (cipher as HashMap<String?, FragmentStateHolder?>).values) {
      if (holder != null) {
        var fragment = holder.fragment
        if (who != fragment.who) {
          fragment = fragment.childCoordinator.store.findFragmentByWho(who) ?: continue
        }
        if (fragment != null) {
          return fragment
        }
      }
    }
    return null
  }

  /**
   * Wrappers are matched by identity and created lazily. This method never removes entries, so the
   * list grows with each new mode.
   */
  fun getActionModeWrapper(mode: CompatActionMode): WrappedActionMode {
    val wrappers = random as ArrayList<WrappedActionMode?>
    val size = wrappers.size
    for (index in 0 until size) {
      val wrapper = wrappers.get(index)
      if (wrapper != null && wrapper.source === mode) {
        return wrapper
      }
    }
    val wrapper = WrappedActionMode(cipher as Context, mode)
    wrappers.add(wrapper)
    return wrapper
  }

  /**
   * Slots cleared by makeInactive are skipped.
   */
  fun getActiveHolders(): ArrayList<FragmentStateHolder> {
    val list = ArrayList<FragmentStateHolder>()
    for (holder in (cipher as HashMap<String?, FragmentStateHolder?>).values) {
      if (holder != null) {
        list.add(holder)
      }
    }
    return list
  }

  /**
   * Unlike getActiveHolders, cleared slots appear as null entries, so the list size equals the map
   * size.
   */
  fun getActiveFragments(): ArrayList<HostedFragment?> {
    val list = ArrayList<HostedFragment?>()
    for (holder in (cipher as HashMap<String?, FragmentStateHolder?>).values) {
      if (holder != null) {
        list.add(holder.fragment)
        continue
      }
      list.add(null)
    }
    return list
  }

  /**
   * The emptiness check runs outside the lock. A copy is made under the same lock that addFragment
   * uses, so callers can iterate it while fragments are added.
   */
  fun getAddedFragments(): List<*> {
    if ((keyName as ArrayList<*>).isEmpty()) {
      return Collections.EMPTY_LIST
    }
    synchronized(keyName as ArrayList<*>) {
      return ArrayList(keyName as ArrayList<*>)
    }
  }

  fun getFlutterLibraryFile(context: Context): File {
    // mapLibraryName("flutter") gives "libflutter.so" on Android; the file lies in the private app_lib directory.
    val libraryName = System.mapLibraryName("flutter")
    return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
  }

  fun log(format: String, vararg args: Any?) {
    // The message is formatted with Locale.US even when no sink is set, and then it is dropped.
    val message = String.format(Locale.US, format, *args)
    if ((secretKey as LogSink?) != null) {
      FlutterJNI.a(message)
    }
  }

  /**
   * An existing non-null entry is kept. A slot left null by makeInactive is refilled.
   */
  fun makeActive(holder: FragmentStateHolder) {
    val fragment = holder.fragment
    val who = fragment.who
    val active = cipher as HashMap<String?, FragmentStateHolder?>
    if (active.get(who) != null) {
      return
    }
    active.put(who, holder)
    if (FragmentCoordinator.isLoggingEnabled(Log.VERBOSE)) {
      Log.v("FragmentManager", "Added fragment to active set " + fragment)
    }
  }

  fun makeInactive(holder: FragmentStateHolder) {
    val active = cipher as HashMap<String?, FragmentStateHolder?>
    val fragment = holder.fragment
    // Retained fragments are also removed from the retained state.
    if (fragment.retainInstance) {
      (secretKey as RetainedFragmentState).removeRetainedFragment(fragment)
    }
    // The slot is set to null, not removed, and only while it still maps to this same holder, so a
    // newer holder under the same key is left alone.
    if (active.get(fragment.who) === holder &&
      active.put(fragment.who, null) != null &&
      FragmentCoordinator.isLoggingEnabled(Log.VERBOSE)
    ) {
      Log.v("FragmentManager", "Removed fragment from active set " + fragment)
    }
  }

  fun onActionItemClicked(mode: CompatActionMode, item: MenuItem): Boolean {
    // The mode wrapper is cached, while a new menu item wrapper is built on every click.
    return (keyName as ActionMode.Callback).onActionItemClicked(
      getActionModeWrapper(mode),
      WrappedMenuItem(cipher as Context, item as CompatMenuItem),
    )
  }

  fun onCreateActionMode(mode: CompatActionMode, menu: Menu): Boolean {
    val callback = keyName as ActionMode.Callback
    val wrapper = getActionModeWrapper(mode)
    val menus = secretKey as IndexedMap<Menu, Menu>
    // The wrapped menu is cached per native menu, so later calls with the same menu reuse it.
    var wrappedMenu = menus.get(menu)
    if (wrappedMenu == null) {
      wrappedMenu = WrappedMenu(cipher as Context, menu as CompatMenu)
      menus.put(menu, wrappedMenu)
    }
    return callback.onCreateActionMode(wrapper, wrappedMenu)
  }

  // Runs the initializers once under the mutex and completes the signal afterwards.
  suspend fun runIfNeeded() {
    // A fast check without the lock skips the common case. The state is checked again after
    // locking, so concurrent callers run the initializers only once.
    if (JobCore.STATE_UPDATER.get(cipher as CompletionSignal) !is IncompleteState) {
      return
    }
    val mutex = keyName as Mutex
    mutex.lock()
    // The finally block unlocks even if the initializers throw. The signal then stays incomplete,
    // so a later call tries again.
    try {
      if (JobCore.STATE_UPDATER.get(cipher as CompletionSignal) is IncompleteState) {
        runInitializers()
        (cipher as CompletionSignal).complete(Unit)
      }
    } finally {
      mutex.unlock(null)
    }
  }

  /**
   * The message is encoded with the channel's codec. A null reply sends with no reply handler.
   */
  fun send(message: Serializable?, reply: ReplyCallback?) {
    (cipher as MessageTransport).send(
      keyName as String,
      (random as Codec).encode(message),
      if (reply == null) null else ReplyHandler(this, 0, reply),
    )
  }
}
