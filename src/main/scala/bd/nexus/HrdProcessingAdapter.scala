/*
 * Computes genomic scar metrics from copy-number and SNP allele calls and stores them on a sample.
 * performHrdProcessing first checks that telomere and centromere data are present, then computes
 * percent GLOH from the unmerged calls. It then merges the CN and SNP tracks into one track, which
 * feeds three independent smoothing and selection branches (LST, LOH, TAI), all using the same
 * probe genome. The results, parameters and chromosome names are bundled into
 * HrdRegionsAndBreakpoints, which saveHrdResults later writes into a DNASampleData. Data moves
 * between GenomeData and per-organism Integer region lists through TblValuedRegionConverter at
 * each step.
 */
package bd.nexus

import bd.collections.genome.GenomeData
import bd.domainentities.core.{DNASampleData, ExtraChromStructure}
import bd.nexus.operations.hrd._
import bd.nexus.operations.SnpFasst2._
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.nexus.data.CallConstants
import legacy.bd.util.CompletionException
import legacy.bd.cgh.model.SNPSegConstants._

class HrdProcessingAdapter(allProbes: ValuedGenome[CNSnpValue], organism: OrganismInfo, hrdProcessingParams: HrdProcessingParameters) {

  /**
   * Accepts a pair of Double-valued genomes and combines them with mergeVGs into the single
   * CNSnpValue probe genome that the primary constructor expects.
   */
  def this(vg: (ValuedGenome[Double],ValuedGenome[Double]), organism: OrganismInfo, hrdProcessingParams: HrdProcessingParameters) = {
    this(mergeVGs(vg._1, vg._2), organism, hrdProcessingParams)
  }

  /**
   * Built once per adapter and bound to the organism, so every merge in this instance uses the
   * same organism layout.
   */
  val cnSnpMerger = new HrdCnSnpMerger(organism)

  /**
   * A None for either call set is treated as empty GenomeData. If ensureResourcesLoaded throws, no
   * computation runs.
   */
  def performHrdProcessing(calls: Option[GenomeData], snpCalls: Option[GenomeData]): HrdRegionsAndBreakpoints = {

    ensureResourcesLoaded()

    // calculate percent GLOH before merging calls
    val autosomeSize = organism.autosomeSize
    val percentGLOH = calcPercentGLOH(snpCalls.getOrElse(GenomeData.empty), calls.getOrElse(GenomeData.empty), autosomeSize)

    // merge CN and SNP tracks into one unified track
    val mergedCalls = mergeCnAndSnpTracks(calls.getOrElse(GenomeData.empty), snpCalls.getOrElse(GenomeData.empty))

    // LST calculations
    val smoothedCallsLst = smoothCallsLst(mergedCalls, allProbes)
    // Breakpoints are taken from the LST-smoothed calls, and those smoothed calls are also kept in
    // the result as the LST calls.
    val breakpoints = extractLstBreakpoints(smoothedCallsLst, allProbes)

    // LOH calculations
    val smoothedCallsLoh = smoothCallsLoh(mergedCalls, allProbes)
    val lohCalls = selectLohCalls(smoothedCallsLoh, allProbes)

    // TAI calculations
    val smoothedCallsTai = smoothCallsTai(mergedCalls, allProbes)
    val taiCalls = selectTaiCalls(smoothedCallsTai, allProbes)

    new HrdRegionsAndBreakpoints(percentGLOH, breakpoints, smoothedCallsLst, lohCalls, taiCalls, hrdProcessingParams,
      organism.chromosomeNames)
  }

  /**
   * The call sizes are Double, so the division by the Long autosome size is floating point. For
   * example, 30,000,000 neutral AOH plus 60,000,000 loss over 3,000,000,000 gives 3.0. An autosome
   * size of zero yields Infinity or NaN.
   */
  private def calcPercentGLOH(snpCallData: GenomeData, cnCallData: GenomeData, autosomeSize: Long): Double = {

    // Genomic Loss Of Heterozygosity (GLOH): copy-neutral AOH length plus copy loss length, as a percentage of the autosome size.
    val totalNeutralAohCallSize = getTotalCopyNeutralLOHCallSize(snpCallData, cnCallData)
    val totalLossCallSize = getTotalCnLossSize(cnCallData)
    (totalNeutralAohCallSize + totalLossCallSize) / autosomeSize * 100
  }

  /**
   * Both inputs drop chrX and chrY. Column 2 of each SNP row holds the allele call code.
   * Copy-neutral AOH is the total AOH length minus the part overlapping any CN call: 10 Mb of AOH
   * with 3 Mb covered by CN calls gives 7 Mb.
   */
  private def getTotalCopyNeutralLOHCallSize(snpCallData: GenomeData, cnCallData: GenomeData) = {
    val snpCallDataNoSex = snpCallData.excludeChroms("chrX", "chrY")
    val cnCallDataNoSex = cnCallData.excludeChroms("chrX", "chrY")
    val overlappingCallSize = DNASampleData.overlappingCallLength(
      snpCallDataNoSex.filter(r => getAlleleCallValueName(r.i(2)) == "AOH"), cnCallDataNoSex)

    // The map is keyed by allele call name and holds lengths as strings, so the AOH entry is
    // parsed back to Double. A missing entry counts as 0.
    val lengthSumMap = DNASampleData.mapCalls(snpCallDataNoSex, DNASampleData.lengthFunction,
      (k: Int, v: Long) => (getAlleleCallValueName(k), v.toString))
    val totalLOHCallSize = lengthSumMap.getOrElse("AOH", "0").toDouble
    totalLOHCallSize - overlappingCallSize
  }

  /**
   * Adds the Loss, Homozygous Loss and Hemizygous Loss lengths on autosomes. Any category with no
   * calls contributes 0.
   */
  private def getTotalCnLossSize(cnCallData: GenomeData) = {
    val callDataNoSex = cnCallData.excludeChroms("chrX", "chrY")
    val lengthSumMap = DNASampleData.mapCalls(callDataNoSex, DNASampleData.lengthFunction,
      (k: Int, v: Long) => (CallConstants.getCallValueName(k), v.toString))
    lengthSumMap.getOrElse("Loss", "0").toDouble + lengthSumMap.getOrElse("Homozygous Loss", "0").toDouble +
      lengthSumMap.getOrElse("Hemizygous Loss", "0").toDouble
  }

  /**
   * Throws CompletionException naming both files when the organism lacks extra chromosome
   * structure data. It is public so callers can check before processing.
   */
  def ensureResourcesLoaded() {
    if (!organism.hasExtraChromStructureData)
      throw new CompletionException(
        "One or more of the following files is missing for genomic scar calculations: " +
          ExtraChromStructure.TELOMERES_FILE + ", " + ExtraChromStructure.CENTROMERES_FILE
      )
  }

  /**
   * Existing HRD data is deleted first, so a category without info in this run leaves nothing
   * stale behind. Parameters and percent GLOH are always saved; calls, breakpoints and scores are
   * saved only for categories whose has*Info flag is true.
   */
  def saveHrdResults(dnaData: DNASampleData, regionsAndBreakpoints: HrdRegionsAndBreakpoints) {
    dnaData.deleteHrdData()

    val params = regionsAndBreakpoints.getProcessingParams

    // save parameters
    dnaData.hrdData.lstData.saveParams(params.getMinLstSegmentSize, params.getMaxLstGapSize)
    dnaData.hrdData.lohData.saveParams(params.getMinLohEventSize, params.getMaxLohGapSize)
    dnaData.hrdData.taiData.saveParams(params.getMinTaiEventSize, params.getMaxTaiGapSize)

    dnaData.hrdData.savePercentGLOH(regionsAndBreakpoints.getPercentGLOH)

    if (regionsAndBreakpoints.hasLstInfo) {
      dnaData.hrdData.lstData.storeMergedCalls(regionsAndBreakpoints.getLstCalls)
      dnaData.hrdData.lstData.storeBreakpoints(regionsAndBreakpoints.getLstBreakpoints)
      dnaData.hrdData.lstData.saveScore(regionsAndBreakpoints.getLstScore)
    }
    if (regionsAndBreakpoints.hasLohInfo) {
      dnaData.hrdData.lohData.storeMergedCalls(regionsAndBreakpoints.getLohCalls)
      dnaData.hrdData.lohData.saveScore(regionsAndBreakpoints.getLohScore)
    }
    if (regionsAndBreakpoints.hasTaiInfo) {
      dnaData.hrdData.taiData.storeMergedCalls(regionsAndBreakpoints.getTaiCalls)
      dnaData.hrdData.taiData.saveScore(regionsAndBreakpoints.getTaiScore)
    }
  }

  /**
   * The CN calls are passed to the merger first and the SNP calls second. The merged region lists
   * are converted back to GenomeData for the smoothing branches.
   */
  private def mergeCnAndSnpTracks(calls: GenomeData, snpCalls: GenomeData): GenomeData = {

    val snpCallsList = TblValuedRegionConverter.convert[Integer](organism, snpCalls)
    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    TblValuedRegionConverter.convert(cnSnpMerger.mergeCnAndSnpTracks(callsList, snpCallsList))
  }

  /**
   * An empty call list yields an empty per-organism list instead of constructing a smoother.
   */
  private def smoothCallsLst(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]): GenomeData = {
    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val smoothedCalls =
      if (callsList.isEmpty) ValuedRegionLists.createEmpty[Integer](organism)
      else HrdSmootherFactory.createLstSmoother(hrdProcessingParams, organism, callsList, probesVg).calculateSmoothed()
    TblValuedRegionConverter.convert(smoothedCalls)
  }

  /**
   * Same empty-input handling as the LST branch, but built with the LOH smoother.
   */
  private def smoothCallsLoh(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]): GenomeData = {
    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val smoothedCalls =
      if (callsList.isEmpty) ValuedRegionLists.createEmpty[Integer](organism)
      else HrdSmootherFactory.createLohSmoother(hrdProcessingParams, organism, callsList, probesVg).calculateSmoothed()
    TblValuedRegionConverter.convert(smoothedCalls)
  }

  /**
   * Same empty-input handling as the LST branch, but built with the TAI smoother.
   */
  private def smoothCallsTai(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]): GenomeData = {
    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val smoothedCalls =
      if (callsList.isEmpty) ValuedRegionLists.createEmpty[Integer](organism)
      else HrdSmootherFactory.createTaiSmoother(hrdProcessingParams, organism, callsList, probesVg).calculateSmoothed()
    TblValuedRegionConverter.convert(smoothedCalls)
  }

  /**
   * Only the LST selector receives the maximum gap and minimum segment sizes. The LOH and TAI
   * selectors below are built with no parameters.
   */
  private def extractLstBreakpoints(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]) = {

    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val callsVg = new ValuedGenome(callsList)
    val selector = new LstEventSelector(hrdProcessingParams.getMaxLstGapSize, hrdProcessingParams.getMinLstSegmentSize)
    selector.selectCalls(organism, callsVg, probesVg)
  }

  private def selectLohCalls(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]) = {

    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val callsVg = new ValuedGenome(callsList)
    val selector = new LohEventSelector()
    selector.selectCalls(organism, callsVg, probesVg)
  }

  private def selectTaiCalls(calls: GenomeData, probesVg: ValuedGenome[CNSnpValue]) = {

    val callsList = TblValuedRegionConverter.convert[Integer](organism, calls)
    val callsVg = new ValuedGenome(callsList)
    val selector = new TaiEventSelector()
    selector.selectCalls(organism, callsVg, probesVg)
  }
}
