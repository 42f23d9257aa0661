package legacy.bd.nexus.operations

import legacy.bd.nexcommon.operations.Lowess

/**
 * Correction of log ratios for a covariate (e.g. bin width) by a lowess fit.
 */
object SequentialLowessCorrection {
  /**
   * Fits log ratio against the covariate on (fitParams, fitLr), then subtracts the fit at
   * allParams(i) from allLr(i) in place; allLr(i) becomes NaN where the fit cannot be evaluated.
   *
   * @param smoothing the lowess span, the fraction of points used for each local fit
   */
  def correctForSingleParamPartitioned(fitLr: Array[Double], allLr: Array[Double], fitParams: Array[Double],
                                       allParams: Array[Double], smoothing: Double): Unit = {
    val fit = Lowess.fit(fitParams, fitLr, smoothing, allParams)
    for (i <- allLr.indices) allLr(i) -= fit(i)
  }
}
