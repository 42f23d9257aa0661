package bd.nexus.io.gtc

import java.io.{IOException, InputStream}
import java.nio.ByteBuffer

import scala.collection.JavaConverters._

/**
 * A bead pool manifest (BPM). Layout (little-endian, strings as in IlluminaBinary.string): "BPM",
 * format byte 1, version (int32, 3 to 5, flag 0x1000 ignored), manifest name, control
 * configuration, locus count n, n int32 indices, n locus names (their order is that of the GTC
 * values), n normalization ids (bytes), then n locus entries (see readLocus).
 */
class BeadPoolManifest(in: InputStream) {
  import BeadPoolManifest._

  private val loci: Array[LocusEntry] = {
    val buf = IlluminaBinary.read(in, "BPM", "BPM")
    val version = if (buf.get == 1) buf.getInt & ~0x1000 else 0
    if (version < 3 || version > 5) throw new IOException("Unsupported BPM version")
    IlluminaBinary.skipStrings(buf, 2)
    val n = buf.getInt
    IlluminaBinary.skip(buf, 4 * n)
    val order = (0 until n).map(i => IlluminaBinary.string(buf) -> i).toMap
    IlluminaBinary.skip(buf, n)
    val sorted = new Array[LocusEntry](n)
    (0 until n).foreach { _ =>
      val locus = readLocus(buf)
      sorted(order(locus.getName)) = locus
    }
    sorted
  }

  def getNumLoci(): Int = loci.length

  /** The loci in the order of the GTC values; each call starts again. */
  def getLocusIterator(): java.util.Iterator[LocusEntry] = loci.iterator.asJava
}

object BeadPoolManifest {

  class LocusEntry(name: String, chrName: String, mapInfo: Int) {
    def getName(): String = name

    /** "1".."22", "X", "Y", "XY", "MT" or "0". */
    def getChrName(): String = chrName

    def getMapInfo(): Int = mapInfo
  }

  /**
   * An entry version (int32, 6 to 8), Illumina id, name, 3 strings, 4 bytes, 3 strings (the last
   * the SNP), chromosome, 2 strings, map position (text), 2 strings, addresses A and B (int32),
   * 7 strings, 3 bytes and the assay type byte; version 7 adds 4 float32s, version 8 those and the
   * reference strand string.
   */
  private def readLocus(buf: ByteBuffer): LocusEntry = {
    val version = buf.getInt
    if (version < 6 || version > 8) throw new IOException("Unsupported BPM locus entry version " + version)
    IlluminaBinary.string(buf)
    val name = IlluminaBinary.string(buf)
    IlluminaBinary.skipStrings(buf, 3)
    IlluminaBinary.skip(buf, 4)
    IlluminaBinary.skipStrings(buf, 3)
    val chr = IlluminaBinary.string(buf)
    IlluminaBinary.skipStrings(buf, 2)
    val mapInfo = IlluminaBinary.string(buf).toInt
    IlluminaBinary.skipStrings(buf, 2)
    IlluminaBinary.skip(buf, 8)
    IlluminaBinary.skipStrings(buf, 7)
    IlluminaBinary.skip(buf, 4 + (if (version > 6) 16 else 0))
    if (version == 8) IlluminaBinary.string(buf)
    new LocusEntry(name, chr, mapInfo)
  }
}
