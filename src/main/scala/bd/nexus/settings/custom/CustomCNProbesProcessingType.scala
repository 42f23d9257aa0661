/*
 * Defines the Custom CN Probes settings, whose step adapters come from createAdapters, and a
 * private process that runs them. getDefinedProcess pulls the analysis, QC, mosaic and aneusomy
 * operations from their named adapters. Run then does these steps in order: it probe-processes the
 * first genome data and segments and calls it. It then stores segments, a quality value, mosaic
 * results, aneusomy calls and CN calls on the sample.
 */
package bd.nexus.settings.custom

import bd.collections.genome.GenomeData
import bd.domainentities.core.Sample
import bd.nexus.operations._
import bd.nexus.process.AbstractDNAProcess
import bd.nexus.settings.custom.CustomCNProbesProcessingType.NAME
import bd.nexus.settings.{AbstractDNAProcessingType, StepAdapterBuilder}
import bd.nexus.{DNAProcess, DNAProcessResult}
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexcommon.settings._
import legacy.bd.nexus.operations.QCOperation

class CustomCNProbesProcessingType(systematicCorrectionFiles:List[String]) extends AbstractDNAProcessingType(NAME,CustomCNProbesProcessingType.createAdapters(systematicCorrectionFiles)) {
  /**
   * Build the process that applies for the current settings.
   *
   * @return
   */
  override def getDefinedProcess(sample:Sample): DNAProcess = {

    val probeOps:ProbeOperations = getProbeOperations(sample)
    //build the segmentation operation
    val segmentation:SegmentThenCall = getStepAdapter("Analysis").getOperation match {
      case call:SegmentThenCall => {
        call
      }
      case _ => {
        throw new IllegalStateException("Unknown analysis operation")
      }
    }
    val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op:QCOperation => op }
    val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op:MosaicCaller => op }
    val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op:AneusomyOperation => op }
    new CustomCNProbesProcess(segmentation,probeOps,qcOp,mosaicOp,aneusomyOp)
  }
}

object CustomCNProbesProcessingType {

  /**
   * The correction adapter receives the systematic correction files given to the class
   * constructor, and the analysis adapter is built with false.
   */
  def createAdapters(systematicCorrectionFiles:List[String]):Array[StepAdapter[_]] = {
    Array(
      StepAdapterBuilder.correctionStepAdapter(systematicCorrectionFiles),
      StepAdapterBuilder.recenterStepAdapter(),
      StepAdapterBuilder.analysisStepAdapter(false),
      StepAdapterBuilder.aneusomyStepAdapter(),
      StepAdapterBuilder.qcOperationStepAdapter(),
      StepAdapterBuilder.aberrantCellFractionMosaicStepAdapter()
    )
  }

  val NAME = "Custom CN Probes"
}

private class CustomCNProbesProcess(val segCallProcess:SegmentThenCall,
                             probeOperations: ProbeOperations,
                             qcOp:QCOperation,
                             mosaicOp:MosaicCaller,
                             aneusomyOp:AneusomyOperation) extends AbstractDNAProcess(probeOperations,aneusomyOp) {


  /**
   * Runs the DNA segment process.
   *
   * @param gd       The data to process
   * @param sample   The sample being processed
   * @param organism The organism
   * @return
   */
  def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {
    val dnaData = sample.dnaData
    // Only gd._1 goes through the probe operations; gd._2 is used later only by the mosaic caller.
    val result = executeProbeOperations(gd._1,sample, organism)
    // Segmentation gets GenomeData.empty as its second data. Its segments and calls are read back
    // from segCallProcess afterwards, so this call must come before those reads.
    segCallProcess.execute(sample.dnaData,(result,GenomeData.empty),organism,
      isMale(sample.gender),isMale(sample.controlGender))

    dnaData.storeSegments(segCallProcess.segments)

    // The QC value is computed on the probe-processed data and stored as text under the QUALITY
    // attribute.
    val qcValue = QCStep.execute(qcOp,result,organism)
    sample.dnaData.updateAttributes(Map(bd.domainentities.core.DNASampleData.QUALITY -> qcValue.toString))

    // The mosaic caller gets the processed data paired with the unprocessed gd._2, along with
    // segCallProcess's CN and SNP calls and segments.
    mosaicOp.execute(sample,(result,gd._2),
      (segCallProcess.calls,segCallProcess.snpCalls),
      (segCallProcess.segments,segCallProcess.snpSegments),
      organism)
    mosaicOp.storeResults(sample.dnaData)
    performAneusomyCalling(sample,organism,result)
    // The genome data returned by storeCalls becomes the CN part of the result, and the second
    // slot is left as None.
    val cnGenomeData = dnaData.storeCalls(segCallProcess.calls,organism.autosomeSize)
    DNAProcessResult(Some(cnGenomeData),None)
  }
}
