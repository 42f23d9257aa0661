package bd.nexus.operations.snv

import bd.dbentities.io.iae.gson.IAEVariant
import bd.domainentities.core.NirvanaHeader

/**
 * The variant filters of SNV processing. Quality and read depth are minimums (applied per position by
 * the position transformer); gaf and the frequency maps (filter name -> threshold) are maximums in %:
 * a variant is removed when one of its annotated frequencies × 100 is above the threshold, unless a
 * selected ClinVar flag keeps it.
 */
case class VariantFilterOperation(gaf: Option[Double], quality: Option[Double], readDepth: Option[Int],
                                  clinvarPathogenic: Option[Boolean], clinvarDrugResponse: Option[Boolean],
                                  oneKgFreqs: Map[String, Double], evsFreqs: Map[String, Double],
                                  exacFreqs: Map[String, Double], gnomadFreqs: Map[String, Double],
                                  gnomadExFreqs: Map[String, Double],
                                  versionChecker: Option[SeqVarAnnotVersionChecker]) {
  import VariantFilterOperation._

  /** True when the variant is kept. */
  def freqFilters(variant: IAEVariant): Boolean =
    clinvarPathogenic.contains(true) && variant.hasClinVarSignificance("pathogenic") ||
      clinvarDrugResponse.contains(true) && variant.hasClinVarSignificance("drug response") || {
      val limits = gaf.map(globalFrequency -> _) ++
        (oneKgFreqs ++ evsFreqs ++ exacFreqs ++ gnomadFreqs ++ gnomadExFreqs).map { case (k, t) => allFilters(k) -> t }
      limits.forall { case (frequency, t) => frequency(variant).forall(_ * 100 <= t) }
    }

  /** An error message when the annotation version of the header is not one this filter is made for. */
  def checkVersion(header: NirvanaHeader): Option[String] = versionChecker.flatMap(_.checkVersion(header))
}

object VariantFilterOperation {
  val gafParam = "Global minor allele frequency (%)"
  val qcParam = "Quality below"
  val readDepthParam = "Read depth below"
  val clinvarPathogenicParam = "Keep ClinVar pathogenic"
  val clinvarDrugResponseParam = "Keep ClinVar drug response"

  private def frequency(source: String): IAEVariant => Option[Double] = v => Option(v.getAlleleFrequency(source)).map(_.doubleValue)
  private val globalFrequency: IAEVariant => Option[Double] = v => Option(v.getGlobalMinorAlleleFrequency).map(_.doubleValue)

  val oneKgFilters: Map[String, IAEVariant => Option[Double]] = Map("1000 Genomes frequency (%)" -> frequency("oneKg"))
  val evsFilters: Map[String, IAEVariant => Option[Double]] = Map("EVS frequency (%)" -> frequency("evs"))
  val exacFilters: Map[String, IAEVariant => Option[Double]] = Map("ExAC frequency (%)" -> frequency("exac"))
  val gnomadFilters: Map[String, IAEVariant => Option[Double]] = Map("gnomAD frequency (%)" -> frequency("gnomad"))
  val gnomadWGSFilters: Map[String, IAEVariant => Option[Double]] = Map("gnomAD genome frequency (%)" -> frequency("gnomad"))
  val gnomadExomeFilters: Map[String, IAEVariant => Option[Double]] = Map("gnomAD exome frequency (%)" -> frequency("gnomadExome"))

  private val allFilters = oneKgFilters ++ evsFilters ++ exacFilters ++ gnomadFilters ++ gnomadWGSFilters ++ gnomadExomeFilters

  /** The frequency filters of the legacy "Remove variants with" step. */
  val legacyFreqFilterNames: Seq[String] = (oneKgFilters ++ evsFilters ++ exacFilters ++ gnomadFilters).keys.toSeq

  /** Sorts the selected frequency filters (name -> Some(threshold)) into the maps of their sources. */
  def apply(gaf: Option[Double], qc: Option[Double], depth: Option[Int], clinvarPathogenic: Option[Boolean],
            clinvarDrugResponse: Option[Boolean], groupedFilters: Map[String, Option[Double]],
            optVersionChecker: Option[SeqVarAnnotVersionChecker]): VariantFilterOperation = {
    def of(filters: Map[String, _]) = groupedFilters.collect { case (k, Some(t)) if filters.contains(k) => k -> t }
    new VariantFilterOperation(gaf, qc, depth, clinvarPathogenic, clinvarDrugResponse, of(oneKgFilters), of(evsFilters),
      of(exacFilters), of(gnomadFilters ++ gnomadWGSFilters), of(gnomadExomeFilters), optVersionChecker)
  }
}
