package bd.nexus.settings

/**
 * One baseline per level, in order from bigLos up to highGain.
 */
case class ThresholdBaseLines(bigLos: Double, loss: Double, unchanged: Double, gain: Double, highGain: Double)
