package legacy.bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.ValuedRegionLists
import legacy.bd.nexus.process.SingleChannel

/** Systematic (probe-level) correction of log ratios. */
trait Correction {
  def correct(sc: SingleChannel): SingleChannel
}

class NoOpCorrection extends Correction {
  def correct(sc: SingleChannel): SingleChannel = sc
}

/** Shifts log ratios so that the normal level is 0. */
trait Recenter {
  def recenter(sc: SingleChannel): SingleChannel
}

class NoRecenterOp extends Recenter {
  def recenter(sc: SingleChannel): SingleChannel = sc
}

private[operations] object Probes {
  /** The channel with each log ratio replaced by f(probe). */
  def map(sc: SingleChannel, f: ValuedRegion[java.lang.Double] => Double): SingleChannel = {
    val lrr = ValuedRegionLists.create[java.lang.Double](sc.lrr.getOrganism, sc.lrr.size)
    for (p <- sc.lrr.asScala) lrr.add(ValuedRegions.create(p.getRegion, java.lang.Double.valueOf(f(p))))
    new SingleChannel(lrr.extract(), sc.second)
  }

  /** The channel with the median of the log ratios of the probes kept by keep (NaN if none) subtracted. */
  def recenter(sc: SingleChannel, keep: ValuedRegion[java.lang.Double] => Boolean): SingleChannel = {
    val values = sc.lrr.asScala.filter(keep).map(_.getValue.doubleValue).filterNot(_.isNaN).toArray.sorted
    if (values.isEmpty) sc
    else {
      val median = (values((values.length - 1) / 2) + values(values.length / 2)) / 2
      map(sc, _.getValue - median)
    }
  }
}
