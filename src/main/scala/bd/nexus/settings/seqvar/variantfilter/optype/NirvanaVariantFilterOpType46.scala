/*
 * Defines the variant filter operation type named "46". It offers QC, read depth and GAF
 * parameters plus frequency filters taken only from the gnomadWGS and gnomadExome maps, and its
 * version checker is built with 46 and 46.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.NirvanaAnnotVersionChecker
import bd.nexus.operations.snv.SeqVarAnnotVersionChecker

class NirvanaVariantFilterOpType46 extends AbstractVariantFilterOpType("46") {
  import bd.nexus.operations.snv.VariantFilterOperation._

  override def freqFilterNames = 
    gnomadWGSFilters.keySet.toList ++
    gnomadExomeFilters.keySet.toList
  
  override def allFilterNames = List(qcParam, readDepthParam, gafParam) ++ freqFilterNames
  
  override def optVersionChecker: Option[SeqVarAnnotVersionChecker] =
    Some(new NirvanaAnnotVersionChecker(46, 46))
}
