package bd.nexus.acmg

/**
 * The points of the 2019 ACMG/ClinGen CNV scoring for a loss (call value below 0) or a gain, with
 * the region lists that hold the established dosage-sensitive and benign regions.
 */
class ScoringConfig(callValue: Int) {
  val isLoss: Boolean = callValue < 0

  val dosageSensitiveRegionList: String = if (isLoss) "ClinGen Haploinsufficiency" else "ClinGen Triplosensitivity"
  val benignRegionList: String = if (isLoss) "ClinGen Benign Loss" else "ClinGen Benign Gain"

  /** 1A: the event holds genes; 1B: it holds none. */
  def genesPoints(hasGenes: Boolean): Double = if (hasGenes) 0 else -0.6

  /** 2A: an established dosage-sensitive region lies wholly inside the event. */
  val dosageSensitivePoints = 1.0

  /** 2F: the event lies wholly inside an established benign region. */
  val benignPoints = -1.0

  /** 3A-3C: by the number of genes. */
  def geneCountPoints(genes: Int): Double =
    if (genes >= (if (isLoss) 35 else 50)) 0.9 else if (genes >= (if (isLoss) 25 else 35)) 0.45 else 0

  /** 5G: the patient's phenotype is consistent with a gene of the event (its SAP p-value is below 0.05). */
  def phenotypePoints(bestGeneSap: Option[Double]): Double = if (bestGeneSap.exists(_ < 0.05)) 0.1 else 0

  def classify(total: Double): String =
    if (total >= 0.99) "Pathogenic" else if (total >= 0.9) "Likely pathogenic" else if (total > -0.9) "Uncertain significance"
    else if (total > -0.99) "Likely benign" else "Benign"
}
