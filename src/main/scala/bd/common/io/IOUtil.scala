package bd.common.io

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}

object IOUtil {
  /** Reads the whole stream into memory, so that its source can be released. */
  def createByteInputStream(in: InputStream, length: Int): ByteArrayInputStream = {
    val out = new ByteArrayOutputStream(math.max(length, 32))
    in.transferTo(out)
    new ByteArrayInputStream(out.toByteArray)
  }
}
