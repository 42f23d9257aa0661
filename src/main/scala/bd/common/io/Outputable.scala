/*
 * Handles to stored bytes that can be copied into a local file.
 */
package bd.common.io

import java.io.{File, FileOutputStream}

/** A handle to stored bytes. */
trait Outputable {
  def toStreamable(): Streamable

  def dataLength(): Long

  def release(): Unit = {}

  def writeTo(f: File): Unit = {
    val in = toStreamable().inputStream()
    try {
      // The outer finally closes the input even when the file cannot be opened.
      val out = new FileOutputStream(f)
      try in.transferTo(out) finally out.close()
    } finally in.close()
  }
}
