/*
 * Builds a SimpleSegmentCaller from copy-number call thresholds. The constructor first registers
 * the full threshold set through CallThresholdParams, and getOperation then reads each value back
 * by its name and picks a normalization selector.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.nexus.process._
import legacy.bd.nexus.settings.CnLrCallThresholds._

class CNSegmentCallOperationType(name : String) extends AbstractOperationType[SegmentCallAlgorithm](name) {
  def usesAffyStyleNormalization = true

  CallThresholdParams.addParamsToOperation(this)

  @Override
  override def getOperation(): SimpleSegmentCaller = {
    val normSelector: NormalizationSelector =
      // usesAffyStyleNormalization is fixed at true here, so the affy selector is used unless a
      // subclass overrides that def.
      if(usesAffyStyleNormalization) AbstractSegmentCaller.affyNormalizationSelector
      else AbstractSegmentCaller.standardNormalizationSelector

    new SimpleSegmentCaller(
      getDoubleValue(HIGH_GAIN.name), getDoubleValue(GAIN.name),
      getDoubleValue(LOSS.name), getDoubleValue(BIG_LOSS.name),
      getDoubleValue(MALE_SEX_CHR_BIG_LOSS.name), getDoubleValue(MALE_SEX_CHR_ZERO_TWO_THRESH.name), getDoubleValue(ONE_ONE_THRESH.name), getDoubleValue(TWO_ONE_THRESH.name),
      getDoubleValue(TWO_TWO_THRESH.name), getDoubleValue(THREE_ONE_GAIN.name), getDoubleValue(FOUR_ONE_GAIN.name),
      normSelector
    )
  }
}
