package bd.nexus.operations

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexus.process.NormalizationSelector

/**
 * How many copies of a region the reference that log ratios are measured against has.
 */
sealed trait ControlPloidy {
  def copies(org: OrganismInfo, reg: ChromosomeRegion, controlGender: Gender): Int
}

object ControlPloidy {
  /** Two copies everywhere: the sample's own two-copy level (self-reference). */
  case object Diploid extends ControlPloidy {
    def copies(org: OrganismInfo, reg: ChromosomeRegion, controlGender: Gender): Int = 2
  }

  /** The copies of the control's gender (female when unknown). */
  case object ControlGender extends ControlPloidy {
    def copies(org: OrganismInfo, reg: ChromosomeRegion, controlGender: Gender): Int =
      NormalizationSelector.copies(org, reg, Option(controlGender).getOrElse(Gender.Female))
  }

  /** Self-reference file types are Diploid, the others ControlGender. */
  def fromFileType(fileType: String): ControlPloidy =
    if (fileType != null && fileType.contains("Self-Reference")) Diploid else ControlGender
}
