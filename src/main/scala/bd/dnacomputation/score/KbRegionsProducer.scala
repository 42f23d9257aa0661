package bd.dnacomputation.score

import legacy.bd.cgh.ValuedGenome

/** The knowledge-base regions a classification may consult. */
trait KbRegionsProducer {
  /** The regions with their classifications. */
  def kbRegions: ValuedGenome[String]
}
