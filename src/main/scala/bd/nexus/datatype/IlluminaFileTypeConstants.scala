package bd.nexus.datatype

/** Column names of a GenomeStudio Final Report data section, as the split per-sample files keep them. */
object IlluminaFileTypeConstants {
  val CHR = "Chr"
  val POS = "Position"
  val START = "Start"
  val END = "End"
  val SNP_NAME = "SNP Name"
  val LR = "Log R Ratio"
  val B_ALLELE_FREQ = "B Allele Freq"
}
