package bd.nexus.acmg.autofill

import scala.collection.JavaConverters._

import bd.nexus.eventautomaticclassification.RegionsNameLookup
import bd.nexus.hpo.sap.GeneSapProvider
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.OrganismInfo

/** The facts about one CN event that the ACMG auto-fill scores. */
class ProcessingInputDataManager(callValue: Int, eventRegion: ChromosomeRegion, organism: OrganismInfo,
                                 regionsNameLookup: RegionsNameLookup, geneSapProvider: GeneSapProvider) {
  lazy val genes: Seq[String] = organism.genes.getOverlapping(eventRegion).asScala.map(_.getValue).toSeq.distinct

  /** Whether some region of the list lies wholly inside the event; None when there is no such list. */
  def containsRegionOf(regionList: String): Option[Boolean] =
    regionsNameLookup.lookupRegionList(regionList)
      .map(_.getOverlapping(eventRegion).asScala.exists(r => eventRegion.start <= r.start && r.end <= eventRegion.end))

  /** Whether the event lies wholly inside a region of the list; None when there is no such list. */
  def isInsideRegionOf(regionList: String): Option[Boolean] =
    regionsNameLookup.lookupRegionList(regionList)
      .map(_.getOverlapping(eventRegion).asScala.exists(r => r.start <= eventRegion.start && eventRegion.end <= r.end))

  /** The lowest SAP p-value of the event's genes. */
  def bestGeneSap: Option[Double] =
    genes.flatMap(g => Option(geneSapProvider.getSapScore(g).orElse(null)).map(_.doubleValue)).reduceOption(_ min _)
}
