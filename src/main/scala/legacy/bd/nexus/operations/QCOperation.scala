package legacy.bd.nexus.operations

import legacy.bd.cgh.model.ValuedRegionList

/** A sample-quality figure from the probes' log ratios. */
trait QCOperation {
  def getQuality(lrr: ValuedRegionList[java.lang.Double]): Double
}
