/*
 * Holds numeric thresholds for loss, gain and related copy-number calls, plus the
 * affyStyleNormalization flag.
 */
package bd.nexus

case class CallThresholds(
  bigLoss: Double,
  maleSexChromosomeBigLoss: Double,
  loss: Double,
  gain: Double,
  highGain: Double,
  maleSexChrZeroTwoThresh: Double,
  oneOneThresh: Double,
  twoOneThresh: Double,
  twoTwoThresh: Double,
  threeOneThresh: Double,
  fourOneThresh: Double,
  affyStyleNormalization: Boolean
)
