package bd.nexus.operations.bam.baf

/**
 * The molecules covering one OGM label and those missing it, with the label's reference cluster
 * centers of raw BAF (homozygous present, heterozygous, homozygous absent).
 */
class OgmLabelCounter(val position: Int, refCen: Double, hetCen: Double, altCen: Double) {
  private var coverage = 0
  private var missing = 0

  def count(labelPresent: Boolean): Unit = {
    coverage += 1
    if (!labelPresent) missing += 1
  }

  def getCoverage: Int = coverage

  def getRefCen: Double = refCen

  def getHetCen: Double = hetCen

  def getAltCen: Double = altCen

  /** The share of covering molecules missing the label; NaN without coverage. */
  def calcRawBaf(): Double = missing.toDouble / coverage

  /**
   * The raw BAF placed on the centers shifted by delta: 0 at or below the reference center, 0.5 at
   * the heterozygous one, 1 at or above the alternate one, linear in between.
   */
  def calcBaf(delta: OgmBafClusters): Double = {
    val (ref, het, alt) = (refCen + delta.getRef, hetCen + delta.getHet, altCen + delta.getAlt)
    val raw = calcRawBaf()
    if (raw <= ref) 0.0
    else if (raw < het) 0.5 * (raw - ref) / (het - ref)
    else if (raw < alt) 0.5 + 0.5 * (raw - het) / (alt - het)
    else 1.0
  }
}
