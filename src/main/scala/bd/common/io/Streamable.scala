package bd.common.io

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

/** Stored bytes that can be read, each call opening a fresh stream. */
trait Streamable {
  def inputStream(): InputStream

  def reader(): BufferedReader = new BufferedReader(new InputStreamReader(inputStream(), StandardCharsets.UTF_8))

  def dataLength(): Long
}
