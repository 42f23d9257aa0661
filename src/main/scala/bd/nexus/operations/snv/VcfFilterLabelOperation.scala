package bd.nexus.operations.snv

import scala.collection.JavaConverters._

/** Which VCF records are read, by the labels of their FILTER column; "." and "PASS" are always retained. */
abstract class VcfFilterLabelOperation {
  def retains(filterLabels: java.util.Collection[String]): Boolean
}

object VcfFilterLabelOperation {
  val ALWAYS_RETAINED = Set(".", "PASS")

  /** Retains only records that passed or were not filtered. */
  val DEFAULT: VcfFilterLabelOperation = new VcfFilterLabelWhitelistOperation(Set.empty)

  private[snv] def clean(labels: Set[String]): Set[String] = labels.map(_.trim).filter(_.nonEmpty)
}

/** Retains a record when every label of its FILTER is one of the labels (or "." / "PASS"). */
class VcfFilterLabelWhitelistOperation(labels: Set[String]) extends VcfFilterLabelOperation {
  private val retained = VcfFilterLabelOperation.clean(labels) ++ VcfFilterLabelOperation.ALWAYS_RETAINED

  def retains(filterLabels: java.util.Collection[String]): Boolean = filterLabels.asScala.forall(retained)
}

/** Drops a record when a label of its FILTER is one of the labels; "." and "PASS" cannot be excluded. */
class VcfFilterLabelExclusionOperation(labels: Set[String]) extends VcfFilterLabelOperation {
  private val excluded = VcfFilterLabelOperation.clean(labels) -- VcfFilterLabelOperation.ALWAYS_RETAINED

  def retains(filterLabels: java.util.Collection[String]): Boolean = !filterLabels.asScala.exists(excluded)
}
