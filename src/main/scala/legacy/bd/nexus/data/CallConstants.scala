package legacy.bd.nexus.data

object CallConstants {
  private val names = Map(-2 -> "Homozygous Loss", -1 -> "Loss", 1 -> "Gain", 2 -> "Amplification")

  /**
   * Copy-number call code to name; other codes keep their number.
   */
  def getCallValueName(code: Int): String = names.getOrElse(code, code.toString)
}
