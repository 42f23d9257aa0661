package bd.domainentities.core

/** A whole-chromosome or arm aneusomy call: the call (1 gain, -1 loss, 0 none), median probe value and copy number. */
class AneusomyCall(val aneusomy: Int, val medianProbeVal: Double, copyNumber: Double, var confidence: Double = Double.NaN) {
  def estimateCopyNum(): Double = copyNumber

  private[core] def toNatural: Map[String, Any] =
    Map("call" -> aneusomy, "medianProbeVal" -> medianProbeVal, "copyNumber" -> copyNumber, "confidence" -> confidence)
}

object AneusomyCall {
  /** The call of a chromosome whose arms disagree. */
  val UNDEFINED_CALL: Int = Int.MinValue
}

/** The calls by chromosome name. */
class AneusomyGenomeCalls(val calls: Map[String, AneusomyCall])

/** Whole-chromosome calls, with arm calls when they were made. */
case class AneusomyCalls(whole: AneusomyGenomeCalls, pArm: AneusomyGenomeCalls = null, qArm: AneusomyGenomeCalls = null) {
  private[core] def toNatural: Map[String, Any] =
    Map("whole" -> whole, "pArm" -> pArm, "qArm" -> qArm).filter(_._2 != null)
      .map { case (k, g) => k -> g.calls.map { case (chr, c) => chr -> c.toNatural } }
}
