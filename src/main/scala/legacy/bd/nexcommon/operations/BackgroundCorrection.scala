package legacy.bd.nexcommon.operations

/**
 * Background correction of a spot's signal intensity: subtracts the background when subtract is
 * set, else keeps the signal.
 */
class BackgroundCorrection(subtract: Boolean) {
  def correct(signal: Double, background: Double): Double = if (subtract) signal - background else signal
}
