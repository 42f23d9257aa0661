/*
 * Runs copy-number and SNP segmentation and calling on GenomeData by converting it to the legacy
 * region types, driving the legacy segmenters and callers, and converting the results back.
 * fasst2, fasst3 and the first call pass a lambda to lift, and that lambda builds a
 * gender-specific caller from the parameters and runs it on the values it is given. snpFasst2 and
 * snpFasst3 convert copy-number and SNP data separately, merge them into one valued genome and
 * segment the merged regions. The second call takes such segments plus probe and SNP data and
 * returns two call lists.
 */
package bd.nexus

import bd.collections.genome.GenomeData
import bd.nexus.operations.SnpFasst2
import bd.nexus.TblValuedRegionConverter._
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.{OrganismInfo, Gender}
import legacy.bd.framework.AbsorbingProgressDone
import legacy.bd.nexus.process._

object Segment {

  /**
   * Segments copy-number values with Fasst2Segmenter, which reads its spacing, significance,
   * probe-count and inner-bound settings from segParams and makes its calls through
   * segmentCaller.caller.
   */
  def fasst2(data: GenomeData, sampleIsMale: Option[Boolean],
             controlIsMale: Option[Boolean], organism: OrganismInfo,
             segmentCaller: SegmentCaller) = {
    val op = lift[java.lang.Double, java.lang.Double](
               organism,
               v => {
                 // The caller and segmenter are built anew each time lift invokes the lambda, so
                 // no state carries over between invocations.
                 val gcaller = genderSpecificCaller(GenderSpecificCallerParams(sampleIsMale, controlIsMale, segmentCaller.caller))
                 val seg = new Fasst2Segmenter(segmentCaller.segParams.maxContiguousSpacing,
                                               segmentCaller.segParams.significanceThreshold,
                                               segmentCaller.segParams.minProbesPerSegments,
                                               segmentCaller.segParams.innerProbesBound,
                                               gcaller)
                 seg.segment(organism, v, new AbsorbingProgressDone())
               })
    op(data)
  }

  /**
   * Same flow as fasst2 but with Fasst3Segmenter, which also takes mosaicCnStringency; the four
   * standard settings come from the nested standardSegParams.
   */
  def fasst3(data: GenomeData, sampleIsMale: Option[Boolean],
             controlIsMale: Option[Boolean], organism: OrganismInfo,
             segmentCaller: Fasst3SegmentCaller) = {
    val op = lift[java.lang.Double, java.lang.Double](
               organism,
               v => {
                 val gcaller = genderSpecificCaller(GenderSpecificCallerParams(sampleIsMale, controlIsMale, segmentCaller.caller))
                 val seg = new Fasst3Segmenter(segmentCaller.segParams.standardSegParams.maxContiguousSpacing,
                                               segmentCaller.segParams.standardSegParams.significanceThreshold,
                                               segmentCaller.segParams.standardSegParams.minProbesPerSegments,
                                               segmentCaller.segParams.standardSegParams.innerProbesBound,
                                               gcaller,
                                               segmentCaller.segParams.mosaicCnStringency)
                 seg.segment(organism, v, new AbsorbingProgressDone())
               })
    op(data)
  }

  /**
   * Calls values without segmenting them first: lift is typed to turn Double values into Integer
   * calls from the gender-specific caller.
   */
  def call(data: GenomeData, organism: OrganismInfo,
           params: GenderSpecificCallerParams) = {
    val op = lift[java.lang.Double, Integer](
               organism,
               v => {
                 val gcaller = genderSpecificCaller(params)
                 gcaller.call(v, new AbsorbingProgressDone())
               })
    op(data)
  }

  /**
   * The last argument records whether a control gender was given, since gender() turns None into
   * null; for example, controlIsMale None gives a null control gender and false.
   */
  def genderSpecificCaller(c: GenderSpecificCallerParams): GenderSpecificCaller =
    new GenderSpecificCaller(c.caller, gender(c.sampleIsMale), gender(c.controlIsMale), c.controlIsMale.isDefined)

  /**
   * Merges copy-number and SNP data into one genome, segments it with SnpFasst2Segmenter and
   * rebuilds GenomeData through CNSnpValueConverter.
   */
  def snpFasst2(cnData: GenomeData, snpData: GenomeData, sampleIsMale: Option[Boolean],
                controlIsMale: Option[Boolean], organism: OrganismInfo,
                snpFasst2Params: SnpFasst2Params): GenomeData = {
    val gCaller = genderSpecificSnpCaller(GenderSpecificSnpCallerParams(snpFasst2Params.lohParams, sampleIsMale, controlIsMale))
    val cnVR = convert[java.lang.Double](organism, cnData)
    val snpVR = convert[java.lang.Double](organism, snpData)
    // The copy-number genome is built without the organism and the SNP genome with it; mergeVGs
    // joins them so the segmenter gets a single list from allRegions.
    val merged = SnpFasst2.mergeVGs(new ValuedGenome(cnVR), new ValuedGenome(organism, snpVR))
    //run segmentation on them:
    val seg = new SnpFasst2Segmenter(gCaller)
    val result = seg.segment(organism, merged.allRegions(), new AbsorbingProgressDone())
    toGenomeData(result, CNSnpValueConverter)
  }

  /**
   * Differs from snpFasst2 only in the segmenter, SnpFasst3Segmenter, which gets the SNP
   * significance threshold, mosaic imbalance threshold and both mosaic stringencies from
   * lohParams.
   */
  def snpFasst3(cnData: GenomeData, snpData: GenomeData, sampleIsMale: Option[Boolean],
                controlIsMale: Option[Boolean], organism: OrganismInfo,
                snpFasst3Params: SnpFasst3Params): GenomeData = {
    val gCaller = genderSpecificSnpCaller(GenderSpecificSnpCallerParams(snpFasst3Params.lohParams, sampleIsMale, controlIsMale))
    val cnVR = convert[java.lang.Double](organism, cnData)
    val snpVR = convert[java.lang.Double](organism, snpData)
    val merged = SnpFasst2.mergeVGs(new ValuedGenome(cnVR), new ValuedGenome(organism, snpVR))
    //run segmentation on them:
    val seg = new SnpFasst3Segmenter(gCaller, snpFasst3Params.lohParams.snpSigThresh,
                                     snpFasst3Params.lohParams.caller.mosaicImbalanceThresh,
                                     snpFasst3Params.lohParams.mosaicCnStringency, snpFasst3Params.lohParams.mosaicSnpStringency)
    val result = seg.segment(organism, merged.allRegions(), new AbsorbingProgressDone())
    toGenomeData(result, CNSnpValueConverter)
  }

  /**
   * Builds the SNP caller the same way genderSpecificCaller builds its caller, passing the
   * control-gender-present flag beside genders that may be null.
   */
  private def genderSpecificSnpCaller(params: GenderSpecificSnpCallerParams): GenderSpecificSnpCaller =
    new GenderSpecificSnpCaller(
      params.lohParams,
      gender(params.sampleIsMale),
      gender(params.controlIsMale),
      params.controlIsMale.isDefined
    )

  /**
   * Some(true) gives Male and Some(false) gives Female; None becomes null through orNull, so the
   * callers get null when a gender is unknown.
   */
  private def gender(isMale: Option[Boolean]): Gender =
    isMale.map(b => if (b) Gender.Male else Gender.Female).orNull

  /**
   * Calls existing combined segments against probe and SNP data and returns the caller's two
   * Integer region lists as GenomeData.
   */
  def call(org: OrganismInfo, allData: GenomeData, probes: GenomeData,
           snpData: GenomeData, params: GenderSpecificSnpCallerParams): (GenomeData, GenomeData) = {
    // Converts GenomeData to Double regions and wraps them in a ValuedGenome that carries the
    // organism.
    def toValuedGenome(gd: GenomeData): ValuedGenome[java.lang.Double] = {
      val vrList = convert[java.lang.Double](org, gd)
      new ValuedGenome(org, vrList)
    }
    // allData is read through CNSnpValueConverter, the converter snpFasst2 and snpFasst3 use to
    // write their results, so those results can be passed in here.
    val allSegments = toValuedRegionList(org, allData, CNSnpValueConverter)
    val caller = genderSpecificSnpCaller(params)
    // The caller returns a pair of Integer region lists; both halves are converted and returned in the
    // same order.
    val allCalls = caller.call(allSegments, toValuedGenome(probes),
                               toValuedGenome(snpData))
    (convert[Integer](allCalls.first),
     convert[Integer](allCalls.second))
  }
}
