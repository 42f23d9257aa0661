package legacy.bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.nexus.process.SingleChannel

/** Recenters on the median log ratio of the autosomal probes. */
class MedianRecenter extends AbstractOperationType[Recenter]("Median") {
  def getOperation(): Recenter = new Recenter {
    def recenter(sc: SingleChannel): SingleChannel =
      Probes.recenter(sc, p => p.getRegion.getOrganism.getChromosome(p.chromosome).isAutosome)
  }
}

class NoRecenter extends AbstractOperationType[Recenter]("None") {
  def getOperation(): Recenter = new NoRecenterOp
}

/** Recenters on the median log ratio of the probes inside the diploid regions. */
class DiploidRegionsRecenterOp extends Recenter {
  private var regions = Seq[ChromosomeRegion]()

  /** The ChromosomeRegion elements are taken, others (e.g. nulls) skipped. */
  def setDiploidRegions(diploidRegions: java.util.List[_]): Unit =
    regions = diploidRegions.asScala.collect { case r: ChromosomeRegion => r }.toList

  def recenter(sc: SingleChannel): SingleChannel = Probes.recenter(sc, p => regions.exists(_.overlaps(p.getRegion)))
}
