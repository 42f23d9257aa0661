/*
 * Filter settings for Illumina Connected Annotations, with quality, depth, GAF and gnomAD
 * frequency thresholds and no version checker.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.SeqVarAnnotVersionChecker
import bd.nexus.operations.snv.VariantFilterOperation

object IlmConAnnFilterOpType {

  val OP_NAME = "Illumina Connected Annotations v1";

}

class IlmConAnnFilterOpType extends AbstractVariantFilterOpType(IlmConAnnFilterOpType.OP_NAME) {

  /**
   * The whole-genome gnomAD keys come first, followed by the exome keys, and each becomes a 0–100
   * threshold parameter.
   */
  override def freqFilterNames: List[String] = {
    VariantFilterOperation.gnomadWGSFilters.keySet.toList ++
      VariantFilterOperation.gnomadExomeFilters.keySet.toList
  }

  override def allFilterNames: List[String] = {
    List(
      VariantFilterOperation.qcParam,
      VariantFilterOperation.readDepthParam,
      VariantFilterOperation.gafParam) ++ freqFilterNames
  }

  override def optVersionChecker: Option[SeqVarAnnotVersionChecker] = None

  /**
   * This replaces the base label, so the name is shown without the Nirvana version prefix.
   */
  override def getDisplayName(): String = IlmConAnnFilterOpType.OP_NAME

}
