package bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome}
import legacy.bd.cgh.model.{Gender, OrganismInfo}

object CnFractionUtil {

  /** The probes' midpoints on the chromosome, in probe order. */
  def extractProbeMidpointsInt(vg: ValuedGenome[_], chr: String): Array[Int] =
    vg.get(chr).asScala.map(r => (r.start + r.end) / 2).toArray

  /** The probes' values on the chromosome, in probe order. */
  def extractProbeValuesDouble(vg: ValuedGenome[_], chr: String): Array[Double] =
    vg.get(chr).asScala.map(r => Option(r.getValue).fold(Double.NaN)(_.asInstanceOf[Number].doubleValue)).toArray

  /** Median of the values of the probes whose midpoint is within start..end; NaN if none. */
  def medianOfValues(mids: Array[Int], vals: Array[Double], start: Int, end: Int): Double = {
    val in = mids.indices.filter(i => mids(i) >= start && mids(i) <= end && !vals(i).isNaN).map(vals).sorted
    if (in.isEmpty) Double.NaN else (in((in.size - 1) / 2) + in(in.size / 2)) / 2
  }

  /**
   * Copy number of a region from the median log ratio of its probes: the reference's copies times
   * 2^(medianLr / probeScale), probeScale being the platform's log-ratio compression.
   */
  def calcFractionalCopyNumber(org: OrganismInfo, ploidy: ControlPloidy, controlGender: Gender, medianLr: Double,
                               chromosome: Int, start: Int, end: Int, probeScale: Double): Double =
    ploidy.copies(org, new ChromosomeRegion(org, chromosome, start, end), controlGender) * math.pow(2, medianLr / probeScale)
}
