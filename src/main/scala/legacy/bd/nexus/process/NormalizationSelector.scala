package legacy.bd.nexus.process

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * Tells a caller what a region's log ratios are measured against on a platform's normalisation:
 * the log-ratio context of the region for the sample and control genders (null = unknown).
 */
trait NormalizationSelector {
  /** Null where nothing is called (e.g. chrY of a female). */
  def context(org: OrganismInfo, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender): LogRatioContext
}

object NormalizationSelector {
  /**
   * Copies of the region expected for the gender: two on autosomes, one on a male chrX or chrY,
   * two on a female chrX, none on a female chrY or chrM. A male chrX PAR region has two copies
   * when parTwoCopies is set.
   */
  def copies(org: OrganismInfo, reg: ChromosomeRegion, gender: Gender, parTwoCopies: Boolean = true): Int = {
    val chrom = org.getChromosome(reg.chromosome)
    val male = gender == Gender.Male
    if (chrom.isAutosome) 2
    else if (chrom.isM) 0
    else if (chrom.name == "chrX") {
      if (!male || parTwoCopies && org.getPARRegionData.isPARRegion(chrom.name, reg.start, reg.end)) 2 else 1
    } else if (male) 1 else 0
  }

  /** An unknown gender is taken to be the other one; both unknown means female. */
  private[process] def genders(sampleGender: Gender, controlGender: Gender): (Gender, Gender) = {
    val sample = Option(sampleGender).orElse(Option(controlGender)).getOrElse(Gender.Female)
    (sample, Option(controlGender).getOrElse(sample))
  }
}

/** Log ratios of the sample against a control of the control's gender. */
private[process] class ControlNormalizationSelector extends NormalizationSelector {
  def context(org: OrganismInfo, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender): LogRatioContext = {
    val (sample, control) = NormalizationSelector.genders(sampleGender, controlGender)
    LogRatioContext.of(NormalizationSelector.copies(org, reg, sample), NormalizationSelector.copies(org, reg, control))
  }
}

/** Affymetrix-style log ratios, measured against the copies expected for the sample's own gender. */
private[process] class GenderMatchedNormalizationSelector extends NormalizationSelector {
  def context(org: OrganismInfo, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender): LogRatioContext = {
    val copies = NormalizationSelector.copies(org, reg, NormalizationSelector.genders(sampleGender, controlGender)._1)
    LogRatioContext.of(copies, copies)
  }
}
