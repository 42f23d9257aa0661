package bd.nexus.io.idat

import java.io.{IOException, InputStream}

import bd.nexus.io.gtc.IlluminaBinary

/**
 * An IDAT file of version 3 (not encrypted). Layout (little-endian): "IDAT", version (int64),
 * field count (int32), then the fields, each a code (uint16) and an offset (int64) of its value:
 * 1000 the bead type count n (int32), 102 the n addresses (int32), 104 their mean intensities
 * (uint16).
 */
class IdatParser {
  def parse(in: InputStream): ParsedIdat = {
    val buf = IlluminaBinary.read(in, "IDAT", "IDAT")
    val version = buf.getLong
    if (version < 3) throw new IOException("Unsupported IDAT version " + version)
    val fields = (0 until buf.getInt).map(_ => (buf.getShort & 0xffff) -> buf.getLong.toInt).toMap
    def field(code: Int) = fields.getOrElse(code, throw new IOException("The IDAT file has no field " + code))
    val n = buf.getInt(field(1000))
    val (ids, means) = (field(102), field(104))
    new ParsedIdat((0 until n).map(i => buf.getInt(ids + 4 * i) -> (buf.getShort(means + 2 * i) & 0xffff)).toMap)
  }
}

/** Mean intensities of one IDAT by bead type address. */
class ParsedIdat(means: Map[Int, Int]) {
  def mean(address: Int): Option[Int] = means.get(address)
}
