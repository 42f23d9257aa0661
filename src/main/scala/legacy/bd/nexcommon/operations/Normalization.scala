package legacy.bd.nexcommon.operations

/**
 * Normalisation of two-channel log ratios.
 */
trait Normalization {
  /**
   * The log ratios corrected for their dependence on intensity.
   *
   * @param logRatios   log2 ratio per spot
   * @param intensities mean log2 intensity per spot
   * @param sexChrom    whether each spot lies on a sex chromosome
   */
  def normalize(logRatios: Array[Double], intensities: Array[Double], sexChrom: Array[Boolean]): Array[Double]
}
