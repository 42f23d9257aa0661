/*
 * Defines the event kinds that rule scripts compare with IS, and maps each CN call value, SNP call
 * value or SV type name to one of them. Through their broader kinds the kinds form a small
 * hierarchy, so a kind matches itself and each of its ancestors. A value with no listed kind gets
 * a fresh kind named after it, which matches only itself.
 */
package bd.nexus.eventautomaticclassification.dsl.impl.keyword

import bd.nexus.eventautomaticclassification.dsl.spec.EventKindType
import legacy.bd.cgh.model.SNPSegConstants
import legacy.bd.nexus.data.CallConstants

/** A kind keyword shared by several event classes; it also IS each of its broader kinds. */
class MultiEventKindType(val name: String, broader: MultiEventKindType*) extends EventKindType {
  /**
   * Identity is tested first, then each broader kind recursively. So Amplification IS Gain and
   * HomozygousLoss IS Loss, but Gain IS Amplification is false.
   */
  def IS(otherKind: EventKindType): Boolean = (otherKind eq this) || broader.exists(_ IS otherKind)
}

object Gain extends MultiEventKindType("Gain")
object Amplification extends MultiEventKindType("Amplification", Gain)
object Loss extends MultiEventKindType("Loss")
object HomozygousLoss extends MultiEventKindType("HomozygousLoss", Loss)
object AOH extends MultiEventKindType("AOH")
object Deletion extends MultiEventKindType("Deletion", Loss)
object Duplication extends MultiEventKindType("Duplication", Gain)
object Insertion extends MultiEventKindType("Insertion")
object Inversion extends MultiEventKindType("Inversion")
object Translocation extends MultiEventKindType("Translocation")
object Fusion extends MultiEventKindType("Fusion")

object MultiEventKindType {
  /** Every kind object above; the script header imports them all. */
  val MULTI_EVENT_KIND_TYPE_NAMES: Seq[String] = Seq("Gain", "Amplification", "Loss", "HomozygousLoss", "AOH",
    "Deletion", "Duplication", "Insertion", "Inversion", "Translocation", "Fusion")

  private val cnKinds = Seq(Amplification, Gain, Loss, HomozygousLoss)
  /**
   * Several type names share one kind: DELETION and LOSS both give Deletion, and three duplication
   * type names give Duplication.
   */
  private val svKinds = Map("DELETION" -> Deletion, "LOSS" -> Deletion, "TANDEM_DUPLICATION" -> Duplication,
    "GAIN" -> Duplication, "INVERTED_DUPLICATION" -> Duplication, "INSERTION" -> Insertion,
    "PAIRED_INVERSION" -> Inversion, "UNPAIRED_INVERSION" -> Inversion, "INTERCHR_TRANSLOCATION" -> Translocation,
    "INTRACHR_FUSION" -> Fusion)

  /** By the call name without spaces ("Homozygous Loss" is HomozygousLoss); other codes get a kind of their own. */
  def forCnValue(value: Int): EventKindType = named(cnKinds, CallConstants.getCallValueName(value).replace(" ", ""))

  def forSnpValue(value: Int): EventKindType = named(Seq(AOH), SNPSegConstants.getAlleleCallValueName(value))

  def forSvTypeName(svTypeName: String): EventKindType =
    // An unknown type name makes a new kind on each call, so the kinds of two such events are
    // never eq and never IS each other.
    svKinds.getOrElse(svTypeName, new MultiEventKindType(svTypeName))

  private def named(kinds: Seq[MultiEventKindType], name: String): EventKindType =
    kinds.find(_.name == name).getOrElse(new MultiEventKindType(name))
}
