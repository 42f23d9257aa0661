package legacy.bd.nexus.process

/** The standard caller: the threshold runs of AbstractSegmentCaller. */
class SimpleSegmentCaller(highGain: Double, gain: Double, loss: Double, bigLoss: Double, maleSexChrBigLoss: Double,
                          maleSexChrZeroTwo: Double, oneOne: Double, twoOne: Double, twoTwo: Double, threeOne: Double,
                          fourOne: Double, normalizationSelector: NormalizationSelector)
  extends AbstractSegmentCaller(highGain, gain, loss, bigLoss, maleSexChrBigLoss, maleSexChrZeroTwo, oneOne, twoOne,
    twoTwo, threeOne, fourOne, normalizationSelector)
