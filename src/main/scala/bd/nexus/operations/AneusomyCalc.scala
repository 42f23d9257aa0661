/*
 * Turns probe measurements on one chromosome into a gain, loss or no-call verdict for an interval.
 * The class takes the median of the probe values that fall inside the region. It converts that
 * median to a fractional copy number, using a control ploidy and a probe scale derived from the
 * platform name. The companion object then compares that copy number with the chromosome's ploidy
 * plus or minus a threshold.
 */
package bd.nexus.operations

import bd.domainentities.core.AneusomyCall
import bd.nexus.datatype.FileProcessingTypes
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

class AneusomyCalc(
                    org: OrganismInfo,
                    chr: String,
                    platform: String,
                    controlGender: Gender,
                    chrProbeMids: Array[Int],
                    chrProbeVals: Array[Double]) {

  /**
   * The median and copy number use the region's start and end rather than the raw arguments.
   */
  def computeAneusomyForReg(chrPloidy: Int, start: Double, end: Double, threshold: Double): AneusomyCall = {
    val reg = new ChromosomeRegion(org, org.getChromosomeIndex(chr), start, end)
    val median = CnFractionUtil.medianOfValues(chrProbeMids, chrProbeVals, reg.start, reg.end);

    val cn = CnFractionUtil.calcFractionalCopyNumber(
      org,
      controlPloidy(platform),
      controlGender,
      median,
      reg.chromosome,
      reg.start,
      reg.end,
      probeScale(platform)
    )

    // The call, the median and the copy number all go back together, so callers can see why a
    // verdict was reached.
    val call = AneusomyCalc.computeCall(chrPloidy, threshold, cn)
    new AneusomyCall(call, median, cn)
  }

  private def probeScale(platform: String): Double = {
    FileProcessingTypes.getFileProcessingTypeOrThrow(platform).gammaForPlatform()
  }

  private def controlPloidy(platform: String): ControlPloidy = {
    ControlPloidy.fromFileType(platform)
  }

}

object AneusomyCalc {

  // 1 = gain, -1 = loss, 0 = no call
  def computeCall(chrPloidy: Int, threshold: Double, cn: Double) = {
    // Both bounds are inclusive. For example, ploidy 2 with threshold 0.3 gives a gain at cn 2.3
    // or above, a loss at 1.7 or below, and 0 for anything between.
    val gainThresh = chrPloidy + threshold
    val lossThresh = chrPloidy - threshold
    if ( cn >= gainThresh ) {
      1
    } else if ( cn <= lossThresh ) {
      -1
    } else {
      0
    }
  }

}
