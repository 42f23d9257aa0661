/*
 * Registers default copy-number call thresholds on a given operation type, labelled into autosome
 * and sex-chromosome groups. Callers run it while an operation type is being built, so later
 * getDoubleValue lookups by these names find values. The SNP variant uses the same names but
 * narrower defaults for several thresholds.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings._
import legacy.bd.nexus.settings.CnLrCallThresholds._

object CallThresholdParams
{
  /**
   * By default all eleven thresholds are added; passing includeOneOneLossParam = false leaves
   * ONE_ONE_THRESH out, giving ten.
   */
  def addParamsToOperation(op : AbstractOperationType[_], includeOneOneLossParam: Boolean = true) =
  {
    import op._
    // addParamValue here is op's own method, in scope through the import of op, so each value is
    // registered on op; the last argument is the group label.
    addParamValue(HIGH_GAIN.name, HIGH_GAIN.displayName, 0.6, "Autosome Threshold Params")
    addParamValue(GAIN.name, GAIN.displayName, 0.2, "Autosome Threshold Params")
    addParamValue(LOSS.name, LOSS.displayName, -0.2, "Autosome Threshold Params")
    addParamValue(BIG_LOSS.name, BIG_LOSS.displayName, -1.0, "Autosome Threshold Params")

    addParamValue(MALE_SEX_CHR_BIG_LOSS.name, MALE_SEX_CHR_BIG_LOSS.displayName, -1.0, "Sex Chr Threshold Params")
    addParamValue(MALE_SEX_CHR_ZERO_TWO_THRESH.name, MALE_SEX_CHR_ZERO_TWO_THRESH.displayName, -1.0, "Sex Chr Threshold Params")
    // Only ONE_ONE_THRESH is optional; every other threshold is always added.
    if (includeOneOneLossParam) {
      addParamValue(ONE_ONE_THRESH.name, ONE_ONE_THRESH.displayName, 0.2, "Sex Chr Threshold Params")
    }
    addParamValue(TWO_ONE_THRESH.name, TWO_ONE_THRESH.displayName, 0.2, "Sex Chr Threshold Params")
    addParamValue(TWO_TWO_THRESH.name, TWO_TWO_THRESH.displayName, -0.2, "Sex Chr Threshold Params")
    //set very high by default
    addParamValue(THREE_ONE_GAIN.name, THREE_ONE_GAIN.displayName, 1.2, "Sex Chr Threshold Params")
    addParamValue(FOUR_ONE_GAIN.name, FOUR_ONE_GAIN.displayName, 1.7, "Sex Chr Threshold Params")
  }

    // Always adds all eleven thresholds. GAIN, LOSS, ONE_ONE, TWO_ONE and TWO_TWO use magnitude
    // 0.18 rather than 0.2, for example LOSS -0.18 instead of -0.2. The other defaults match
    // addParamsToOperation.
    def addParamsToSNPOperation(op : AbstractOperationType[_]) =
    {
      import op._
      addParamValue(HIGH_GAIN.name, HIGH_GAIN.displayName, 0.6, "Autosome Threshold Params")
      addParamValue(GAIN.name, GAIN.displayName, 0.18, "Autosome Threshold Params")
      addParamValue(LOSS.name, LOSS.displayName, -0.18, "Autosome Threshold Params")
      addParamValue(BIG_LOSS.name, BIG_LOSS.displayName, -1.0, "Autosome Threshold Params")

      addParamValue(MALE_SEX_CHR_BIG_LOSS.name, MALE_SEX_CHR_BIG_LOSS.displayName, -1.0, "Sex Chr Threshold Params")
      addParamValue(MALE_SEX_CHR_ZERO_TWO_THRESH.name, MALE_SEX_CHR_ZERO_TWO_THRESH.displayName, -1.0, "Sex Chr Threshold Params")
      addParamValue(ONE_ONE_THRESH.name, ONE_ONE_THRESH.displayName, 0.18, "Sex Chr Threshold Params")
      addParamValue(TWO_ONE_THRESH.name, TWO_ONE_THRESH.displayName, 0.18, "Sex Chr Threshold Params")
      addParamValue(TWO_TWO_THRESH.name, TWO_TWO_THRESH.displayName, -0.18, "Sex Chr Threshold Params")

      //set very high by default
      addParamValue(THREE_ONE_GAIN.name, THREE_ONE_GAIN.displayName, 1.2, "Sex Chr Threshold Params")
      addParamValue(FOUR_ONE_GAIN.name, FOUR_ONE_GAIN.displayName, 1.7, "Sex Chr Threshold Params")
    }

}
