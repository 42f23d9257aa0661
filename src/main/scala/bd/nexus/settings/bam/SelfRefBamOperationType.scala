/*
 * Self-reference BAM operation type that registers three parameters at construction: genome
 * masking, male PAR handling and target bin width. Each getOperation call turns their current
 * values into a new SelfRefBamConsumer. Genome masking holds "UNDEFINED" when no labels are given.
 * Otherwise it is restricted to the given labels and defaults to the first one.
 */
package bd.nexus.settings.bam

import bd.nexus.operations.bam.{ProbesBamIterativeConsumer, SelfRefBamConsumer}
import bd.nexus.settings.bam.SelfRefBamOperationType._
import bd.nexus.srbam.SrBamSysCorrCalculator
import legacy.bd.nexcommon.settings.AbstractOperationType

object SelfRefBamOperationType {
  val GENOME_MASKING = "Genome Masking"
  val MALE_PAR_USE_CHR_X = "Male PAR use chrX"
  val TARGET_BIN_WIDTH = "Target Bin Width"
}

class SelfRefBamOperationType(genomeMaskingConfigFile: String,
                              genomeMaskingLabels: List[String],
                              sysCorrCalculator: SrBamSysCorrCalculator)
    extends AbstractOperationType[ProbesBamIterativeConsumer]( "Self-Reference BAM Processing" ) {

  // add Genome Masking parameter
  if (genomeMaskingLabels.isEmpty) {
    // no genome masking labels are available
    addParamValue(GENOME_MASKING, "UNDEFINED")
  } else {
    // allow the user to pick one of the genome masking labels, defaulting to the first
    paramValues.addRestrictedParam(GENOME_MASKING,
      genomeMaskingLabels.toArray[AnyRef],
      genomeMaskingLabels.head)
  }

  addParamValue(MALE_PAR_USE_CHR_X, "Assume PAR regions on Male ChrX have 2 copies", true)
  // Default bin width of 1000000.
  addParamValue(TARGET_BIN_WIDTH, 1000000)

  override def getOperation(): SelfRefBamConsumer = {

    val genomeMaskingLabel = getStringValue(GENOME_MASKING)
    val maleParUseChrX = getBooleanValue(MALE_PAR_USE_CHR_X)
    val targetBinWidth = getIntValue(TARGET_BIN_WIDTH)

    // The masking config file and the calculator come from the constructor and are not affected by
    // any parameter.
    new SelfRefBamConsumer(genomeMaskingConfigFile, genomeMaskingLabel, maleParUseChrX, targetBinWidth, sysCorrCalculator)
  }

  /**
   * Reads the current value, so it reflects later edits and not only the default of true.
   */
  def getMaleParUseChrX: Boolean = this.getBooleanValue(MALE_PAR_USE_CHR_X)
  
}
