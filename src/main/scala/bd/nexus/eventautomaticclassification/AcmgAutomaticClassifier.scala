/*
 * Produces an ACMG copy-number score for one event by gathering the call value, region, organism,
 * region-name lookup and gene SAP provider into a ProcessingInputDataManager. It then runs an
 * AutoFillCalculator under a ScoringConfig built from the same call value and returns only the
 * total score. Each call builds fresh objects, so calls share no state.
 */
package bd.nexus.eventautomaticclassification

import bd.dnacomputation.score.AcmgScoreProducer
import bd.nexus.acmg.autofill.{AutoFillCalculator, ProcessingInputDataManager}
import bd.nexus.acmg.ScoringConfig
import bd.nexus.hpo.sap.GeneSapProvider
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.OrganismInfo

object AcmgAutomaticClassifier {
  val CLASSIFIER_NAME = "ACMG 2019 CNV Guidelines"
}

class AcmgAutomaticClassifier(organism: OrganismInfo,
                              regionsNameLookup: RegionsNameLookup,
                              geneSapProvider: GeneSapProvider) extends AcmgScoreProducer {

  override def getCnvAcmgScore(callValue: Int, eventRegion: ChromosomeRegion): Double = {
    val inputData = new ProcessingInputDataManager(callValue,
      eventRegion,
      organism,
      regionsNameLookup, geneSapProvider
    )

    // The call value is passed both to the scoring configuration and to the input data, so the two
    // always describe the same event type.
    val scoringConfig = new ScoringConfig(callValue)
    val calculator = new AutoFillCalculator(scoringConfig, inputData)
    val acmgScore = calculator.calculate()
    acmgScore.getTotalScore
  }

}
