package bd.nexus.settings

/**
 * One baseline per level, in order from bigLoss up to highGain.
 */
case class ThresholdBaseLines(bigLoss: Double, loss: Double, unchanged: Double, gain: Double, highGain: Double)
