package bd.common.io

import java.io.InputStream

/** Stored bytes read once from a single open stream; release() closes it. */
class InputStreamStreamable(in: InputStream, length: Long) extends Outputable with Streamable {
  override def toStreamable(): Streamable = this

  override def inputStream(): InputStream = in

  override def dataLength(): Long = length

  override def release(): Unit = in.close()
}
