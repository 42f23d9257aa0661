package bd.dbentities

/** The SV kinds as the host's queries index them, by normalized event-type name. */
object QuerySvType {
  private val geneDisruption =
    Set("intrachr_fusion", "interchr_translocation", "inverted_duplication", "paired_inversion", "unpaired_inversion")
  private val delDup = Set("deletion", "tandem_duplication", "gain", "loss")

  def indexedAsGeneDisruption(normalizedType: String): Boolean = geneDisruption.contains(normalizedType)

  def isDelDup(normalizedType: String): Boolean = delDup.contains(normalizedType)
}
