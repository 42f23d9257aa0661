/*
 * Defines the SNP-FASST2 processing type for Affymetrix OncoScan data. The companion lists the
 * steps in order: recentering, gender detection, an analysis step offering FASST2 or FASST3
 * segmentation, aneusomy, QC and mosaic analysis. For each sample, getDefinedProcess fetches those
 * operations by step name and builds an AffyOncoScanSnpFasst2Process. That process is a
 * StandardDNAProcess with gender detection that reports SNP probes.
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
 * DNA processing type for SNP-Fasst2 on Affy Oncoscan
 */
object AffyOncoScanSnpFasst2ProcessingType {

  val NAME = "Affymetrix OSCHP-SNP-FASST2"

  	// Builds new adapters on each call, so each processing type gets its own operation instances;
  	// the first step is recentering.
  	def stepAdapters: Array[StepAdapter[_]] = {
	  Array(
	      recenterStepAdapter,
	      autoGenderDetection,
	      new StepAdapter("Analysis", Array[OperationType](new SnpFasst2SegmentationOperationType(false), new SnpFasst3SegmentationOperationType(false))),
	      aneusomyStepAdapter,
	      qcOperationStepAdapter,
	      aberrantCellFractionMosaicStepAdapter)
	}
}

class AffyOncoScanSnpFasst2ProcessingType
	extends AbstractDNAProcessingType(
			AffyOncoScanSnpFasst2ProcessingType.NAME,
			AffyOncoScanSnpFasst2ProcessingType.stepAdapters)
	with FasstAffyNormalization {

	override def getDefinedProcess(sample: Sample): DNAProcess = {
	  val probeOps = getProbeOperations(sample)
	  val dataType = sample.dnaData.getAttributeValue(DNASampleData.DATATYPE)
	  // The data-type attribute of the sample picks which analysis operation segments it.
	  val segmentation = getAnalysisOperation(this, dataType)
	  // Each single-case match throws a MatchError if the named step holds an operation of another
	  // type.
	  val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op: QCOperation => op }
	  val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op: MosaicCaller => op }
	  val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op: AneusomyOperation => op }
	  val genderDetect = getStepAdapter("Auto Gender Detection")
      // Enabled when no Enable parameter exists or when it is true, so settings that lack it still
      // run gender detection.
      val enableGenderDetect = !genderDetect.getCommonParamValues.paramExists("Enable") || genderDetect.getCommonParamValues.getBooleanValue("Enable")
	  new AffyOncoScanSnpFasst2Process(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp, GenderDetectionY.impl(enableGenderDetect, GenderDetectionY.AFFY_THRESHOLD))
	}
}

class AffyOncoScanSnpFasst2Process(
	segCallProcess:    SegmentThenCall,
    probeOperations:   ProbeOperations,
    qcOp:              QCOperation,
    mosaicOp:          MosaicCaller,
    aneusomyOp:        AneusomyOperation,
    genderDetection:   GenderDetection)
  extends StandardDNAProcess(
      segCallProcess,
      probeOperations,
      qcOp,
      mosaicOp,
      aneusomyOp,
      Some(genderDetection)) {
	  /**
	   * Marks this process as having SNP probes for the StandardDNAProcess logic.
	   */
	  override def hasSnpProbes = true
}
