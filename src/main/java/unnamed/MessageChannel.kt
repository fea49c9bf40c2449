package unnamed

import java.nio.ByteBuffer

// Carries encoded messages between the handlers registered under a name and their senders.
interface MessageTransport {
  fun setHandler(name: String, handler: DispatchingHandler?)

  fun setHandlerOnQueue(name: String, handler: DispatchingHandler?, taskQueue: CoreSupport)

  fun send(name: String, message: ByteBuffer?, reply: ReplyHandler?)
}

interface Codec {
  fun encode(message: Any?): ByteBuffer?

  fun decode(message: ByteBuffer?): Any?
}

fun interface IncomingMessageHandler {
  fun onMessage(message: Any?, reply: ReplyCallback)
}

fun interface ReplyCallback {
  fun reply(message: Any?)
}

// Decodes what the transport delivers with the owner's codec and encodes the handler's answer.
class DispatchingHandler(
  private val owner: SecureStorageMigrator,
  @JvmField val kind: Int,
  private val handler: IncomingMessageHandler,
) {
  fun onMessage(message: ByteBuffer?, reply: ReplyHandler?) {
    val codec = owner.random as Codec
    // The answer is encoded with the same codec that decoded the message. A null reply drops it.
    handler.onMessage(codec.decode(message)) { answer -> reply?.reply(codec.encode(answer)) }
  }
}

// Decodes the transport's answer with the owner's codec and passes it on.
class ReplyHandler(private val owner: SecureStorageMigrator, @JvmField val kind: Int, private val reply: ReplyCallback) {
  fun reply(message: ByteBuffer?) {
    // A null message is passed to decode as is.
    reply.reply((owner.random as Codec).decode(message))
  }
}
