package legacy.bd.nexus.process

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * Self-reference log ratios, measured against the sample's own two-copy level whatever the
 * control.
 *
 * @param maleParUseChrX whether PAR regions on a male chrX have two copies
 */
class SrNormalizationSelector(maleParUseChrX: Boolean) extends NormalizationSelector {
  def context(org: OrganismInfo, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender): LogRatioContext =
    LogRatioContext.of(NormalizationSelector.copies(org, reg, NormalizationSelector.genders(sampleGender, controlGender)._1,
      maleParUseChrX), 2)
}
