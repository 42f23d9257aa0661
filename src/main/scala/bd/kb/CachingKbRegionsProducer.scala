package bd.kb

import bd.dnacomputation.score.KbRegionsProducer
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.OrganismInfo

/** Loads the knowledge-base regions on first use and keeps them. */
class CachingKbRegionsProducer(organism: OrganismInfo, loader: KbRegionsLoader) extends KbRegionsProducer {
  lazy val kbRegions: ValuedGenome[String] = loader.load()
}
