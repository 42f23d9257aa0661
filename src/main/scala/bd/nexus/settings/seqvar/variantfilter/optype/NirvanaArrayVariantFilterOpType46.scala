/*
 * Array filter settings under the name "46", with gnomAD genome and exome frequency thresholds and
 * a Nirvana version checker.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.VariantFilterOperation.gafParam
import bd.nexus.operations.snv.NirvanaAnnotVersionChecker
import bd.nexus.operations.snv.VariantFilterOperation

class NirvanaArrayVariantFilterOpType46 extends AbstractArrayVariantFilterOpType("46") {

  override def freqFilterNames: List[String] = {
    VariantFilterOperation.gnomadWGSFilters.keySet.toList ++
      VariantFilterOperation.gnomadExomeFilters.keySet.toList
  }

  override def allFilterNames: List[String] = {
    List(gafParam) ++ freqFilterNames
  }

  /**
   * The checker is built with 46 as both arguments, the same number passed as this op type's name.
   */
  override def optVersionChecker: Option[NirvanaAnnotVersionChecker] =
    Some(new NirvanaAnnotVersionChecker(46, 46))

}
