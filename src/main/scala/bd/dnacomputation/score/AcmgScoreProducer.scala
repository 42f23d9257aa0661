package bd.dnacomputation.score

import legacy.bd.cgh.ChromosomeRegion

/** The ACMG score of a copy-number event. */
trait AcmgScoreProducer {
  def getCnvAcmgScore(callValue: Int, eventRegion: ChromosomeRegion): Double
}
