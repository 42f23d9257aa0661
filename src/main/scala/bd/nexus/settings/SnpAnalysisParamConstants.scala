/*
 * Shared strings that SNP segmentation settings use both as parameter keys and as on-screen labels
 * for their caller thresholds.
 */
package bd.nexus.settings

trait SnpAnalysisParamConstants {

  val HOMOZYGOUS_FREQ_THRESH = "Homozygous Frequency Threshold"
  val HOMOZYGOUS_VALUE_THRESH = "Homozygous Value Threshold"
  
  val IMBALANCE_MAGNITUDE_THRESHOLD = "Heterozygous Imbalance Threshold"
  
  val LOH_LENGTH_THRESHOLD = "Minimum LOH Length (KB)"
  val MIN_SNP_DENSITY = "Minimum SNP Probe Density (Probes/MB)"

}
