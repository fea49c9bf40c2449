/*
 * Checks data store start-up. A SecureStorageMigrator built from a DataStoreCore and a list of
 * initializer functions runs them once over the file's value, caches the result and writes it
 * back, and tries again after a failure. Also checks that a closed AtomicFileWriter refuses to
 * write, and that an actor's channel closes when its scope's job completes.
 */
package unnamed

import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DataStoreTest {
  @get:Rule val folder = TemporaryFolder()

  private fun store() = DataStoreCore(File(folder.root, "store"))

  @Test
  fun firstRunInitializesOnce() = runBlocking {
    val store = store()
    AtomicFileWriter(store.file).write("a")
    var runs = 0
    // Each initializer runs in list order on the previous result, so the file value a becomes a b
    // and then a b c.
    val initializers = listOf<(Any?) -> Any?>({ runs++; "$it b" }, { "$it c" })
    val startUp = SecureStorageMigrator(store, initializers)
    startUp.runIfNeeded()
    // The second call finds start-up done, so runs stays at 1.
    startUp.runIfNeeded()
    assertEquals(1, runs)
    assertEquals("a b c", store.cache.value!!.value)
    // readInitial with locked set to false takes the lock itself and reads the file, which shows
    // the result was written back.
    assertEquals("a b c", DataStoreCore.readInitial(store, false).value)
  }

  @Test
  fun withoutInitializersReadsTheFile() = runBlocking {
    val store = store()
    SecureStorageMigrator(store, emptyList<Any>()).runIfNeeded()
    assertNull(store.cache.value!!.value)
    AtomicFileWriter(store.file).write(7)
    // A new migrator over the same store reads the 7 written after the first run, where no file
    // had given null.
    SecureStorageMigrator(store, emptyList<Any>()).runIfNeeded()
    assertEquals(7, store.cache.value!!.value)
  }

  @Test
  fun throwingInitializerRunsAgainLater() {
    val store = store()
    var fail = true
    val startUp = SecureStorageMigrator(store, listOf<(Any?) -> Any?>({ if (fail) throw IOException("disk full") else "ok" }))
    assertEquals("disk full", assertThrows(IOException::class.java) { runBlocking { startUp.runIfNeeded() } }.message)
    // After the failure, the migrator's job in cipher is still incomplete, so the next runIfNeeded
    // runs the initializer again.
    assertTrue(JobCore.STATE_UPDATER.get(startUp.cipher as JobCore) is IncompleteState)
    fail = false
    runBlocking { startUp.runIfNeeded() }
    assertEquals("ok", store.cache.value!!.value)
  }

  @Test
  fun closedWriterRefuses() {
    val writer = AtomicFileWriter(File(folder.root, "closed"))
    writer.close()
    val error = assertThrows(IllegalStateException::class.java) { runBlocking { writer.write("x") } }
    assertEquals("This scope has already been closed.", error.message)
    // The refusal happens before the file is created.
    assertFalse(writer.file.exists())
  }

  @Test
  fun actorFollowsItsScopeJob() {
    val job = CompletionSignal(true)
    val causes = ArrayList<Throwable?>()
    val actor = SecureStorageMigrator(ScopeHolder(job), { causes.add(it) }, null)
    val channel = actor.random as Channel<*>
    assertFalse(channel.isClosedForSend)
    job.complete(Unit)
    // Completing a second time finds the state already set, so the handler runs only once, with a
    // null cause.
    job.complete(Unit)
    assertEquals(listOf(null), causes)
    assertTrue(channel.isClosedForSend)
    // A migrator made on a job that has already completed runs its callback at once.
    SecureStorageMigrator(ScopeHolder(job), { causes.add(it) }, null)
    assertEquals(2, causes.size)
  }

  @Test
  fun actorWithoutJobStaysOpen() {
    val actor = SecureStorageMigrator(ScopeHolder(null), { throw AssertionError() }, null)
    assertFalse((actor.random as Channel<*>).isClosedForSend)
  }
}
