package bd.nexus.io.gtc

import java.io.{IOException, InputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.{US_ASCII, UTF_8}

/** Reading of Illumina's little-endian binary files (GTC, BPM, IDAT), buffered whole. */
object IlluminaBinary {

  /** The stream's bytes, positioned after the magic, or an IOException naming the kind. */
  def read(in: InputStream, magic: String, kind: String): ByteBuffer = {
    val buf = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val head = new Array[Byte](magic.length)
    if (buf.remaining < head.length || { buf.get(head); new String(head, US_ASCII) != magic })
      throw new IOException("Not a " + kind + " file")
    buf
  }

  /** A string of UTF-8 bytes after their count, 7 bits a byte, lowest first, high bit = more. */
  def string(buf: ByteBuffer): String = {
    var (length, shift, b) = (0, 0, 0x80)
    while ((b & 0x80) != 0) {
      b = buf.get
      length |= (b & 0x7f) << shift
      shift += 7
    }
    val bytes = new Array[Byte](length)
    buf.get(bytes)
    new String(bytes, UTF_8)
  }

  def skip(buf: ByteBuffer, bytes: Int): Unit = buf.position(buf.position() + bytes)

  def skipStrings(buf: ByteBuffer, n: Int): Unit = (1 to n).foreach(_ => string(buf))
}
