// Stand-ins for the Flutter engine's binary messenger and message codec (the engine is a host, not
// rebuilt here): a send reaches the handler registered under its name, in this process.
package unnamed

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer

class EngineMessenger : MessageTransport {
  private val handlers = HashMap<String, DispatchingHandler>()

  override fun setHandler(name: String, handler: DispatchingHandler?) {
    if (handler == null) handlers.remove(name) else handlers[name] = handler
  }

  // The engine runs queued handlers on the queue's thread; here they run on the sender's.
  override fun setHandlerOnQueue(name: String, handler: DispatchingHandler?, taskQueue: CoreSupport) =
    setHandler(name, handler)

  /**
   * The engine replies asynchronously, but here the handler may reply before send returns.
   */
  override fun send(name: String, message: ByteBuffer?, reply: ReplyHandler?) {
    val handler = handlers[name]
    if (handler == null) reply?.reply(null) else handler.onMessage(message, reply)
  }
}

// Java serialization of the message, in the format CoreSupport.writeTo writes.
class EngineCodec : Codec {
  override fun encode(message: Any?): ByteBuffer? {
    if (message == null) return null
    val bytes = ByteArrayOutputStream()
    CoreSupport.writeTo(message, bytes)
    return ByteBuffer.wrap(bytes.toByteArray())
  }

  override fun decode(message: ByteBuffer?): Any? {
    if (message == null) return null
    val bytes = ByteArray(message.remaining()).also { message.get(it) }
    return ObjectInputStream(bytes.inputStream()).use { it.readObject() }
  }
}
