/*
 * Scores one CN event against the ACMG criteria. Each criterion is paired with optional points
 * taken from the scoring config and the event's input data. The present ones are stored in a fresh
 * interpretation, and their sum picks the classification.
 */
package bd.nexus.acmg.autofill

import bd.nexus.acmg.{AcmgInterpretation, ScoringConfig}

/** Fills the criteria of sections 1-3 and 5 that the event's data decide, and sums their points. */
class AutoFillCalculator(scoringConfig: ScoringConfig, inputData: ProcessingInputDataManager) {
  def calculate(): AcmgInterpretation = {
    val c = scoringConfig
    val geneCountPoints = c.geneCountPoints(inputData.genes.size)
    // 2A and 2F count only when their list exists and its test holds, and 5G counts only for
    // nonzero points. Gene-count points of 0 give 3A, points below 0.9 give 3B, and anything else
    // gives 3C.
    val points = Seq(
      (if (inputData.genes.nonEmpty) "1A" else "1B") -> Some(c.genesPoints(inputData.genes.nonEmpty)),
      "2A" -> inputData.containsRegionOf(c.dosageSensitiveRegionList).filter(identity).map(_ => c.dosageSensitivePoints),
      "2F" -> inputData.isInsideRegionOf(c.benignRegionList).filter(identity).map(_ => c.benignPoints),
      (if (geneCountPoints == 0) "3A" else if (geneCountPoints < 0.9) "3B" else "3C") -> Some(geneCountPoints),
      "5G" -> Some(c.phenotypePoints(inputData.bestGeneSap)).filter(_ != 0))
    val interpretation = new AcmgInterpretation
    for ((criterion, Some(p)) <- points) interpretation.criteria.put(criterion, p)
    interpretation.totalScore = points.flatMap(_._2).sum
    interpretation.classification = c.classify(interpretation.totalScore)
    interpretation
  }
}
