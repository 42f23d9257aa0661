/*
 * Builds a CnCallThresholds value from seven double parameters read by name. The names are string
 * constants in the companion object, which also maps four of them to alternative display labels.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings.AbstractOperationType

class CnThresholdCallsOperationType(name: String) extends AbstractOperationType[CnCallThresholds](name) {
  import CnThresholdCallsOperationType._

  /**
   * No parameters are added in this class, so all seven names must already be registered before
   * this runs. Values are passed in the case class's field order.
   */
  override def getOperation(): CnCallThresholds = new CnCallThresholds(getDoubleValue(THRESHOLD_HIGH_GAIN), getDoubleValue(THRESHOLD_GAIN), getDoubleValue(THRESHOLD_LOSS),
    getDoubleValue(THRESHOLD_BIG_LOSS), getDoubleValue(THRESHOLD_MALE_SEX_CHROM_GAIN), getDoubleValue(THRESHOLD_MALE_SEX_CHROM_HIGH_GAIN), getDoubleValue(THRESHOLD_MALE_SEX_CHROM_BIG_LOSS))

}

object CnThresholdCallsOperationType
{
  val THRESHOLD_HIGH_GAIN = "High Gain"
  val THRESHOLD_GAIN = "Gain"
  val THRESHOLD_LOSS = "Loss"
  val THRESHOLD_BIG_LOSS = "Big Loss"

  val THRESHOLD_MALE_SEX_CHROM_GAIN = "Male Sex Chrom Gain"
  val THRESHOLD_MALE_SEX_CHROM_HIGH_GAIN = "Male Sex Chrom High Gain"
  val THRESHOLD_MALE_SEX_CHROM_BIG_LOSS = "Male Sex Chrom Big Loss"

  /**
   * A def, so each access builds a new Map. Gain, Loss and Male Sex Chrom Gain have no entry.
   */
  def thresholdsToDisplayName = Map(
    THRESHOLD_HIGH_GAIN -> "Amplification",
    THRESHOLD_BIG_LOSS -> "Homozygous Loss",
    THRESHOLD_MALE_SEX_CHROM_HIGH_GAIN -> "Male Sex Chrom Amplification",
    THRESHOLD_MALE_SEX_CHROM_BIG_LOSS -> "M vs M, X/Y Loss (0:1)"
  )
}

case class CnCallThresholds(highGain: Double, gain: Double, loss: Double, bigLoss: Double,
                            maleSexChromGain: Double, maleSexChromHighGain: Double, maleSexChromBigLoss: Double)
