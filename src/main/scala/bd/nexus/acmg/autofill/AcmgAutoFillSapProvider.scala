/*
 * Gives each gene a SAP p-value for the sample's phenotypes. The Phenotypes factor is parsed into
 * HPO term expressivities and fed once to a grouped gene significance calculator. Each gene's
 * Fisher value is then read from that calculator.
 */
package bd.nexus.acmg.autofill

import java.util.Optional

import bd.domainentities.core.Sample
import bd.nexus.hpo.sap.{GeneSapProvider, GroupedPhenotypeGeneSigCalculator}
import bd.nexus.hpo.{HPO, HPOAccessor}

/** Gene SAP scores for the sample's phenotypes (its Phenotypes factor, "HP:x|expressivity,..."). */
class AcmgAutoFillSapProvider(sample: Sample, hpo: HPOAccessor) extends GeneSapProvider {
  override def getPhenotypes: java.util.Map[String, Integer] = {
    val factor = sample.factorValue(Sample.PHENOTYPES)
    if (factor == null || factor.isEmpty) new java.util.HashMap() else HPO.parsePhenotypeExpressivityFactor(factor)
  }

  private lazy val calculator = {
    val c = new GroupedPhenotypeGeneSigCalculator(hpo)
    // The calculator is built on the first score request, so the factor is read and parsed only
    // once per provider, and later changes to the sample are not seen.
    c.updateSamplePhenotypeExpressivity(getPhenotypes)
    c
  }

  /** Empty when the gene has no score. */
  override def getSapScore(gene: String): Optional[java.lang.Double] = {
    val p = calculator.getFisherValue(gene)
    // A NaN Fisher value means the gene has no score.
    if (p.isNaN) Optional.empty() else Optional.of(p)
  }
}
