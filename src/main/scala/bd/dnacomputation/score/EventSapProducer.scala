package bd.dnacomputation.score

import legacy.bd.cgh.{ChromosomeRegion, ValuedRegion}
import legacy.bd.cgh.model.ValuedRegionList

/** The phenotype (SAP) score of an event of each class. */
trait EventSapProducer {
  def getCnSapScore(eventVr: ValuedRegion[Integer]): Double

  def getSnpSapScore(eventVr: ValuedRegion[Integer]): Double

  def getSeqVarSapScore(affectedGenes: ValuedRegionList[String]): Double

  def getSvSapScore(svRegions: Iterable[ChromosomeRegion]): Double
}
