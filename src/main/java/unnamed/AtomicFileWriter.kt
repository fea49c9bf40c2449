/*
 * Serializes the value into the file through CoreSupport.writeTo, then calls fd.sync so the bytes
 * reach the device before the stream closes. Writing after cancellation is rejected.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class AtomicFileWriter(file: File) : BaseWriter(file) {
    override suspend fun write(value: Any?) {
        check(!cancelled.get()) { "This scope has already been closed." }
        FileOutputStream(file).use { stream ->
            CoreSupport.writeTo(value, UncloseableOutputStream(stream))
            stream.fd.sync()
        }
    }
}
