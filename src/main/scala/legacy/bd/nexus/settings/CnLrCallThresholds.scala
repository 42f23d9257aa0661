package legacy.bd.nexus.settings

/**
 * The log-ratio call thresholds: name is the parameter key (kept in saved settings), displayName
 * its label. The sex-chromosome ones are named by the sample:control copy numbers they separate.
 */
object CnLrCallThresholds {
  final case class CnLrCallThreshold(name: String, displayName: String)

  val HIGH_GAIN = CnLrCallThreshold("HIGH_GAIN", "High Gain")
  val GAIN = CnLrCallThreshold("GAIN", "Gain")
  val LOSS = CnLrCallThreshold("LOSS", "Loss")
  val BIG_LOSS = CnLrCallThreshold("BIG_LOSS", "Big Loss")
  val MALE_SEX_CHR_BIG_LOSS = CnLrCallThreshold("MALE_SEX_CHR_BIG_LOSS", "Male Sex Chr Big Loss")
  val MALE_SEX_CHR_ZERO_TWO_THRESH = CnLrCallThreshold("MALE_SEX_CHR_ZERO_TWO_THRESH", "Male Sex Chr 0:2 Loss")
  val ONE_ONE_THRESH = CnLrCallThreshold("ONE_ONE_THRESH", "1:1 Loss")
  val TWO_ONE_THRESH = CnLrCallThreshold("TWO_ONE_THRESH", "2:1 Gain")
  val TWO_TWO_THRESH = CnLrCallThreshold("TWO_TWO_THRESH", "2:2 Gain")
  val THREE_ONE_GAIN = CnLrCallThreshold("THREE_ONE_GAIN", "3:1 Gain")
  val FOUR_ONE_GAIN = CnLrCallThreshold("FOUR_ONE_GAIN", "4:1 Gain")
}
