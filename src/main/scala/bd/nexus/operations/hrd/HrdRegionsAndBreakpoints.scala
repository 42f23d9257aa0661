package bd.nexus.operations.hrd

import bd.collections.genome.GenomeData
import bd.nexus.TblValuedRegionConverter.fromInt
import legacy.bd.cgh.model.ValuedRegionList

/**
 * The HRD results of a sample. A measure has information when it has calls; its score is the
 * number of LST breakpoints, LOH events or TAI events.
 */
class HrdRegionsAndBreakpoints(percentGLOH: Double, lstBreakpoints: ValuedRegionList[Integer], lstCalls: GenomeData,
                               lohCalls: ValuedRegionList[Integer], taiCalls: ValuedRegionList[Integer],
                               params: HrdProcessingParameters, chromosomeNames: Array[String]) {
  def getProcessingParams: HrdProcessingParameters = params
  def getPercentGLOH: Double = percentGLOH

  def hasLstInfo: Boolean = lstCalls.size > 0
  def hasLohInfo: Boolean = !lohCalls.isEmpty
  def hasTaiInfo: Boolean = !taiCalls.isEmpty

  def getLstCalls: GenomeData = lstCalls
  def getLstBreakpoints: GenomeData = fromInt(lstBreakpoints)
  def getLohCalls: GenomeData = fromInt(lohCalls)
  def getTaiCalls: GenomeData = fromInt(taiCalls)

  def getLstScore: Double = lstBreakpoints.size
  def getLohScore: Double = lohCalls.size
  def getTaiScore: Double = taiCalls.size
}
