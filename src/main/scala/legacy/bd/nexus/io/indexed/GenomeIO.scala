package legacy.bd.nexus.io.indexed

import java.io._

import scala.collection.JavaConverters._

import legacy.bd.cgh.ValuedGenome

/**
 * The .ivg probe file, big-endian: the magic "IVG1", the track name (UTF), the number of
 * chromosomes, then for each chromosome in index order its 0-based index, its region count and
 * that many records of int start, int end, float value and int channel.
 */
object GenomeIO {
  private val Magic = 0x49564731

  /**
   * Writes the genome with every value on channel 0.
   */
  def writeDoubleAsChannel0(file: File, name: String, vg: ValuedGenome[Double]): Unit = {
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try {
      out.writeInt(Magic)
      out.writeUTF(name)
      out.writeInt(vg.availableChromosomes.size)
      for (chrom <- vg.availableChromosomes.asScala) {
        val regions = vg.get(chrom.intValue)
        out.writeInt(chrom)
        out.writeInt(regions.size)
        for (r <- regions.asScala) {
          out.writeInt(r.start)
          out.writeInt(r.end)
          out.writeFloat(r.getValue.toFloat)
          out.writeInt(0)
        }
      }
    } finally out.close()
  }

  /**
   * Reads a stream in the format above, giving each record in stored order to region as
   * (chromosome index, start, end, value, channel); returns the track name. The stream is left
   * open.
   */
  def read(in: InputStream, region: (Int, Int, Int, Float, Int) => Unit): String = {
    val data = new DataInputStream(new BufferedInputStream(in))
    if (data.readInt() != Magic) throw new IOException("Not an .ivg stream")
    val name = data.readUTF()
    for (_ <- 0 until data.readInt()) {
      val chrom = data.readInt()
      for (_ <- 0 until data.readInt()) {
        val (start, end, value) = (data.readInt(), data.readInt(), data.readFloat())
        region(chrom, start, end, value, data.readInt())
      }
    }
    name
  }
}
