/*
 * Runs the DNA analysis stage for OGM BAM samples on the pair of genome data from file processing.
 * The first element of the pair feeds the probe operations, and the second goes to segmentation
 * and mosaic calling. run calls the inherited steps in a fixed order: probe operations, gender
 * detection, segmentation and calling, QC, mosaic and aneusomy. It then scores each call's
 * confidence and stores the calls. The scoring step reads the calls left in segCallProcess, so it
 * only works after segmentation.
 */
package bd.nexus.process.bam

import bd.collections.genome.GenomeData
import bd.domainentities.core.Sample
import bd.nexus._
import bd.nexus.operations._
import bd.nexus.operations.bam.BamConfidenceScoreCalculator
import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.nexus.operations.QCOperation

import scala.collection.JavaConversions._

class OgmBamDNAProcess(
  segCallProcess: SegmentThenCall,
  probeOperations: ProbeOperations,
  qcOp: QCOperation,
  mosaicOp: MosaicCaller,
  aneusomyOp: AneusomyOperation, genderDetection: Option[GenderDetection] = None
) extends
  BamDNAProcess(segCallProcess, probeOperations, qcOp, mosaicOp, aneusomyOp, genderDetection) {

  override def hasSnpProbes: Boolean = true

  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {

    val dnaData = sample.dnaData

    val cnProbeResult = executeProbeOperations(gd._1, sample, organism)

    applyGenderDetection(organism, sample, cnProbeResult)

    performSegmentationAndCalling(sample, organism, dnaData, cnProbeResult, gd._2)

    performQc(sample, organism, cnProbeResult)

    performMosaicOp(sample, organism, cnProbeResult, gd._2)

    performAneusomyCalling(sample, organism, cnProbeResult)

    // This must stay after performSegmentationAndCalling, because segCallProcess.calls is only
    // filled by that step.
    performConfidenceCalculations(sample, organism, cnProbeResult, segCallProcess.calls)

    // The result of storeCalls is the DNAProcessResult returned by run.
    storeCalls(dnaData, organism)
  }

  private def performConfidenceCalculations(
    sample: Sample, organism: OrganismInfo, probes: GenomeData, calls: GenomeData
  ): Unit = {
    val probesVg = SampleDataConverter.convertToDoubleValuedGenome(organism, Option.apply(probes))
    val callsVg = new ValuedGenome[Integer](organism, SampleDataConverter.calls(organism, Option.apply(calls)))
    val scoresVr = calcConfidenceScoresCn(callsVg, probesVg, sample, organism)
    sample.dnaData.storeCnConfidenceScores(TblValuedRegionConverter.convert(scoresVr))
  }

  /**
   * Chromosomes are visited in calls.orderedChromosomes order. Each call region is scored from its
   * call value, its coordinates and the median of the probe values whose midpoints fall within the
   * region's start and end.
   */
  private def calcConfidenceScoresCn(
    calls: ValuedGenome[Integer], probes: ValuedGenome[Double], sample: Sample, organism: OrganismInfo
  ): ValuedRegionList[java.lang.Double] = {
    val calc = BamConfidenceScoreCalculator.createInstance(organism, sample)
    val result = ValuedRegionLists.create[java.lang.Double](organism, calls.size())
    // When no calculator is available for this organism and sample, nothing is added, so an empty
    // score list is stored.
    if (calc.isPresent) {
      for (chrName <- calls.orderedChromosomes) {
        val chrCallVrList = calls.get(chrName)
        val chrProbeMids = CnFractionUtil.extractProbeMidpointsInt(probes, chrName)
        val chrProbeVals = CnFractionUtil.extractProbeValuesDouble(probes, chrName)
        for (callVr <- chrCallVrList.toIterable) {
          val r = callVr.getRegion
          val probeMedian = CnFractionUtil.medianOfValues(chrProbeMids, chrProbeVals, r.start, r.end)
          val score = calc.get.calculateConfidenceScore(callVr.getValue, r.chromosome, r.start, r.end, probeMedian)
          result.add(ValuedRegions.create(r, score))
        }
      }
    }
    result.extract
  }
}
