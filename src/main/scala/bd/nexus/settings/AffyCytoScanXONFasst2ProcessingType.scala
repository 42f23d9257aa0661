/*
 * Defines the SNP-FASST2 processing type for Affymetrix CytoScan XON data and the process it
 * builds. The companion lists the ordered steps: systematic correction from the given files,
 * recentering, gender detection, an analysis step offering FASST2 or FASST3 segmentation,
 * aneusomy, QC and mosaic analysis. For each sample, getDefinedProcess looks up the configured
 * operations by step name and passes them to AffyCytoScanXONFasst2Process. That process is a
 * StandardDNAProcess that reports SNP probes.
 */
package bd.nexus.settings

import bd.nexus.DNAProcess
import bd.nexus.operations.ProbeOperations
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.GenderDetection
import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.AneusomyOperation
import bd.nexus.operations.GenderDetectionY
import bd.nexus.process.StandardDNAProcess
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import StepAdapterBuilder._
import legacy.bd.nexcommon.settings.OperationType
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.nexus.operations.QCOperation

/**
 * DNA processing type for SNP-Fasst2 on Affy Cytoscan XON
 */
object AffyCytoScanXONFasst2ProcessingType {

  val NAME = "Affymetrix CytoScan XON-SNP-FASST2"

  /**
   * The order of this array sets the order of the steps; the correction step is built from the
   * file list given to the constructor.
   */
  def stepAdapters(systematicCorrectionFiles: List[String]): Array[StepAdapter[_]] = {
    Array(
      correctionStepAdapter(systematicCorrectionFiles),
      recenterStepAdapter(),
      autoGenderDetection,
      new StepAdapter("Analysis", Array[OperationType](new SnpFasst2SegmentationOperationType(false), new SnpFasst3SegmentationOperationType(false))),
      aneusomyStepAdapter(),
      qcOperationStepAdapter(),
      aberrantCellFractionMosaicStepAdapter())
  }
}

class AffyCytoScanXONFasst2ProcessingType(systematicCorrectionFiles: List[String])
  extends AbstractDNAProcessingType(
    AffyCytoScanXONFasst2ProcessingType.NAME,
    AffyCytoScanXONFasst2ProcessingType.stepAdapters(systematicCorrectionFiles))
  with FasstAffyNormalization {

  override def getDefinedProcess(sample: Sample): DNAProcess = {
    val probeOps = getProbeOperations(sample)
    val dataType = sample.dnaData.getAttributeValue(DNASampleData.DATATYPE)
    // The segmentation operation is chosen from the sample's data-type attribute.
    val segmentation = getAnalysisOperation(this, dataType)
    // Each pattern match has one case, so a step whose operation has a different type throws a
    // MatchError.
    val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op: QCOperation => op }
    val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op: MosaicCaller => op }
    val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op: AneusomyOperation => op }
    val genderDetect = getStepAdapter("Auto Gender Detection")
    // Gender detection stays on when the step has no Enable parameter; for example, settings saved
    // without that flag still detect gender.
    val enableGenderDetect = !genderDetect.getCommonParamValues.paramExists("Enable") || genderDetect.getCommonParamValues.getBooleanValue("Enable")

    new AffyCytoScanXONFasst2Process(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp, 
        GenderDetectionY.impl(enableGenderDetect, GenderDetectionY.AFFY_THRESHOLD))
  }
}

class AffyCytoScanXONFasst2Process(
  segCallProcess: SegmentThenCall,
  probeOperations: ProbeOperations,
  qcOp: QCOperation,
  mosaicOp: MosaicCaller,
  aneusomyOp: AneusomyOperation,
  genderDetection: GenderDetection)
  extends StandardDNAProcess(
    segCallProcess,
    probeOperations,
    qcOp,
    mosaicOp,
    aneusomyOp,
    Some(genderDetection)) {

  /**
   * Declares SNP probes so that the StandardDNAProcess logic can take account of them.
   */
  override def hasSnpProbes = true
}
