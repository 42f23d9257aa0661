/*
 * Scores events by finding the genes they overlap and passing that gene list to the phenotype
 * event significance calculator. Copy-number and SNP events use their single region. Structural
 * variants merge the overlaps of all their regions into one list. Sequence variants arrive with
 * their affected genes and are scored directly.
 */
package bd.nexus.eventautomaticclassification

import bd.dnacomputation.score.EventSapProducer
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegion}
import legacy.bd.cgh.model.{ValuedRegionList, ValuedRegionLists}

class EventSapCalculator(genes: ValuedGenome[String], eventSigCalculator: GroupedPhenotypeEventSigCalculator)
  extends EventSapProducer {
  override def getCnSapScore(eventVr: ValuedRegion[Integer]): Double =
    getSimpleRegionSapScore(eventVr)

  override def getSnpSapScore(eventVr: ValuedRegion[Integer]): Double =
    getSimpleRegionSapScore(eventVr)

  private def getSimpleRegionSapScore(eventVr: ValuedRegion[Integer]): Double = {
    val overlappedGenes = getOverlappedGenes(eventVr.getRegion)
    eventSigCalculator getEventSignificance overlappedGenes
  }

  override def getSeqVarSapScore(affectedGenes: ValuedRegionList[String]): Double =
    eventSigCalculator getEventSignificance affectedGenes

  override def getSvSapScore(svRegions: Iterable[ChromosomeRegion]): Double = {
    val overlappedGenes = getOverlappedGenes(svRegions)
    eventSigCalculator getEventSignificance overlappedGenes
  }

  /**
   * Collects each region's overlapping genes into one builder created for the genome's organism,
   * so the result is a single list. An empty region collection yields an empty list.
   */
  private def getOverlappedGenes(svRegions: Iterable[ChromosomeRegion]): ValuedRegionList[String] = {
    val overlappedGenesBuilder = ValuedRegionLists.create[String](genes.getOrganism)
    svRegions
      .map(region => getOverlappedGenes(region))
      .foreach(overlappedGenesBuilder.addAll(_))

    overlappedGenesBuilder.extract
  }

  private def getOverlappedGenes(region: ChromosomeRegion): ValuedRegionList[String] = {
    // Looks up the gene list for the region's chromosome and keeps the genes overlapping start to
    // end.
    genes get region.chromosome getOverlapping(region.start, region.end)
  }
}
