package legacy.bd.cgh.model

object SNPSegConstants {
  /**
   * Allelic call code to name: 1 (loss of heterozygosity) is "AOH"; other codes keep their number.
   */
  def getAlleleCallValueName(code: Int): String = if (code == 1) "AOH" else code.toString
}
