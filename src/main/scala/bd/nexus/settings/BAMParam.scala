/*
 * Holds fixed text labels for read, base and label filtering settings and for the BAF inputs, two
 * default file names, and two helpers that build relative folder paths for an organism and build.
 */
package bd.nexus.settings

object BAMParam {
  /**
   * These four labels each end in "less than" and carry no number themselves.
   */
  val REJECT_READS_READ_DEPTH_LT = "Reject reads with read depth less than"
  val REJECT_READS_WITH_MAPQ_LT = "Reject reads with MAPQ less than"
  val REJECT_BASES_WITH_BASE_QUALITY_LT = "Reject bases with base quality less than"
  val REJECT_LABELS_WITH_COVERAGE_LT = "Reject labels with coverage less than"
  val SNP_FILE_FOR_BAF = "SNP file for BAF"
  val OGM_BAF_CLUSTER_FILE = "OGM cluster file for BAF"
  val REMOVE_HOMOZYGOUS_REF_PROBES = "Read homozygous reference probes"
  val REF_READS_PER_CN = "Reference reads per CN point"
  /**
   * Bare file names with no directory part, unlike the paths the helpers below return.
   */
  val DEFAULT_SNP_BIN_FILE = "snp151_minfreq15pct.bsr"
  val DEFAULT_OGM_BAF_CLUSTER_FILE = "GmmMaf05_220415.tsv.gz"
  
  /**
   * Relative path per organism and build: "Human" and "hg19" give
   * "Organisms/Human/hg19/MsBamBafSnps".
   */
  def bafSnpPath(organism: String, build: String) = s"Organisms/$organism/$build/MsBamBafSnps"

  /**
   * Same layout as bafSnpPath, ending in OgmBafClusters.
   */
  def ogmBafClusterPath(organism: String, build: String) = s"Organisms/$organism/$build/OgmBafClusters"
}
