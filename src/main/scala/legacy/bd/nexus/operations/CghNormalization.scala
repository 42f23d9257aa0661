package legacy.bd.nexus.operations

import legacy.bd.nexcommon.operations.{Lowess, Normalization}

/**
 * Intensity-dependent lowess normalisation of two-channel log ratios; with setExcludeSexChrom the
 * sex-chromosome spots are left out of the fit (but still corrected).
 */
class CghNormalization extends Normalization {
  private var excludeSexChrom = false

  def setExcludeSexChrom(exclude: Boolean): Unit = excludeSexChrom = exclude

  def normalize(logRatios: Array[Double], intensities: Array[Double], sexChrom: Array[Boolean]): Array[Double] = {
    val used = logRatios.indices.filter(i => !(excludeSexChrom && sexChrom(i)))
    val fit = Lowess.fit(used.map(intensities).toArray, used.map(logRatios).toArray, 0.3, intensities)
    logRatios.indices.map(i => logRatios(i) - fit(i)).toArray
  }
}
