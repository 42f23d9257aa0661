/*
 * Turns a stored probe stream into regions of the organism, one region per stored probe in the
 * order read. Each public reader only supplies a mapping from the stored float value and channel
 * to the region's value; regions opens the stream, lets GenomeIO.read call back once per probe,
 * and builds one region per callback.
 */
package bd.nexus.io.indexed

import bd.dbentities.io.ivg.IvgDataStream
import legacy.bd.cgh.{ChannelVal, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.nexus.io.indexed.GenomeIO

/**
 * Reads stored .ivg probe files (the format of GenomeIO) into regions of the organism, in stored
 * order.
 */
object GenomeIvgParser {
  def readDoubleRegions(org: OrganismInfo, s: IvgDataStream): ValuedRegionList[Double] =
    regions(org, s)((v, _) => v.toDouble)

  def readChannelValGenome(org: OrganismInfo, s: IvgDataStream): ValuedGenome[ChannelVal] =
    new ValuedGenome(org, regions(org, s)((v, channel) => new ChannelVal(v, channel)))

  /** Values rounded to the nearest integer. */
  def readIntValRegions(org: OrganismInfo, s: IvgDataStream): ValuedRegionList[Integer] =
    // math.round on a Float rounds half up to an Int, so 2.5 becomes 3 and -2.5 becomes -2.
    regions(org, s)((v, _) => Integer.valueOf(math.round(v)))

  def readIntValuedGenome(org: OrganismInfo, s: IvgDataStream): ValuedGenome[Integer] =
    new ValuedGenome(org, readIntValRegions(org, s))

  private def regions[T](org: OrganismInfo, s: IvgDataStream)(value: (Float, Int) => T): ValuedRegionList[T] = {
    val builder = ValuedRegionLists.create[T](org)
    val in = s.inputStream()
    try GenomeIO.read(in, (chrom, start, end, v, channel) => builder.add(ValuedRegions.create(org, chrom, start, end, value(v, channel))))
    finally in.close()
    // Extraction follows the finally block, so the stream is already closed; if reading throws, no
    // list is returned.
    builder.extract()
  }
}
