/*
 * Checks a message channel built by SecureStorageMigrator over an EngineMessenger transport and an
 * EngineCodec. A handler set under a name receives decoded messages, and its reply reaches the
 * sender's callback. A task queue is handed to setHandlerOnQueue, and once the handler is cleared
 * a send gets a null reply.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MessageChannelTest {
  private val transport = EngineMessenger()
  private val codec = EngineCodec()
  private val received = ArrayList<Any?>()
  private val replies = ArrayList<Any?>()
  private val echo = IncomingMessageHandler { message, reply ->
    received.add(message)
    reply.reply("echo $message")
  }

  @Test
  fun sendReachesHandlerAndReplyComesBack() {
    SecureStorageMigrator(transport, "channel", codec, null).setMessageHandler(echo)
    val sender = SecureStorageMigrator(transport, "channel", codec, null)
    sender.send("a") { replies.add(it) }
    sender.send(2) { replies.add(it) }
    assertEquals(listOf("a", 2), received)
    assertEquals(listOf("echo a", "echo 2"), replies)
  }

  @Test
  fun clearedHandlerAndTaskQueue() {
    var queue: CoreSupport? = null
    // Forwards every call to transport, but records the task queue given to setHandlerOnQueue.
    val queued = object : MessageTransport by transport {
      override fun setHandlerOnQueue(name: String, handler: DispatchingHandler?, taskQueue: CoreSupport) {
        queue = taskQueue
        transport.setHandlerOnQueue(name, handler, taskQueue)
      }
    }
    val taskQueue = CoreSupport(0)
    val channel = SecureStorageMigrator(queued, "channel", codec, taskQueue)
    channel.setMessageHandler(echo)
    assertSame(taskQueue, queue)
    // A null reply callback is allowed, and the handler still runs.
    channel.send("no reply", null)
    assertEquals(listOf("no reply"), received)

    channel.setMessageHandler(null)
    channel.send("dropped") { replies.add(it) }
    assertEquals(listOf("no reply"), received)
    // With no handler the message is not delivered, yet the callback still receives null.
    assertEquals(listOf(null), replies)
  }
}
