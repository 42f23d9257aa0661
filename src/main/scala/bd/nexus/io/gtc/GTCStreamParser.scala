package bd.nexus.io.gtc

import java.io.{IOException, InputStream}

import scala.collection.JavaConverters._

/**
 * A GTC file read from a stream. Layout (little-endian): "gtc", a version byte, the entry count
 * (int32), then the entries, each an id (uint16) and an offset (uint32) of its value; the entry
 * of the SNP count holds the count itself. Strings are as in IlluminaBinary.string, float arrays
 * are a count (int32) and the float32 values. With checkCounts, the LogR and BAF arrays must
 * each hold one value per SNP.
 */
class GTCStreamParser(in: InputStream, checkCounts: Boolean) extends GenotypeCalls {
  import GTCStreamParser._

  protected val buf = IlluminaBinary.read(in, "gtc", "GTC")
  private val version = buf.get & 0xff
  if (version < 4) throw new GTCVersionException(version)
  private val entries: Map[Int, Int] = (0 until buf.getInt).map(_ => (buf.getShort & 0xffff) -> buf.getInt).toMap

  def getSnpManifest(): String = IlluminaBinary.string(buf.position(entry(SnpManifest)))

  def getLogRRatiosIterator(): java.util.Iterator[java.lang.Float] = floats(LogRRatios)

  def getBAlleleFrequencyIterator(): java.util.Iterator[java.lang.Float] = floats(BAlleleFreqs)

  protected def entry(id: Int): Int = entries.getOrElse(id, throw new IOException("The GTC file has no entry " + id))

  private def floats(id: Int): java.util.Iterator[java.lang.Float] = {
    val at = entry(id)
    val n = buf.getInt(at)
    if (checkCounts && n != entry(NumSnps)) throw new IOException("GTC entry " + id + " holds " + n + " values, not one per SNP")
    (0 until n).iterator.map(i => java.lang.Float.valueOf(buf.getFloat(at + 4 + 4 * i))).asJava
  }
}

object GTCStreamParser {
  val NumSnps = 1
  val SnpManifest = 101
  val BAlleleFreqs = 1012
  val LogRRatios = 1013
}
