/*
 * Declares a DNA processing type with one QC step adapter and an integer high-gain threshold
 * parameter set to 4. getDefinedProcess passes that threshold and the QC operation to an
 * AffyTuscanProcess, and both threshold methods return empty collections.
 */
package bd.nexus.settings

import java.util

import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.datatype.FileProcessingType
import legacy.bd.cgh.model._
import legacy.bd.nexus.operations.QCOperation

import scala.collection.JavaConversions._

object AffyOncoScanV3ProcessingType{

  val NAME = "Affymetrix OSCHP-TuScan"
  val THRESH = "High copy gain threshold"

}

class AffyOncoScanV3ProcessingType extends AbstractDNAProcessingType(
  AffyOncoScanV3ProcessingType.NAME,
   Array( StepAdapterBuilder.qcOperationStepAdapter )
   ){

  typeParamValues.addParamValue(AffyOncoScanV3ProcessingType.THRESH, 4)

  override def getDefinedProcess(sample: Sample): DNAProcess = {

    // The match has only a QCOperation case, so any other operation under this step name throws a
    // MatchError.
    getStepAdapter("Robust Variance Sample QC Calculation").getOperation match {
      case qcOp: QCOperation =>
        new AffyTuscanProcess(typeParamValues.getIntValue(AffyOncoScanV3ProcessingType.THRESH), qcOp)
    }

  }

  override def getCNCallThresholds(fileProcessingType: FileProcessingType, organism: OrganismInfo, sampleGender: Gender, controlGender: Gender): util.List[util.Map[String, String]] = {
    util.Collections.emptyList()
  }

  override def getZygosityThresholds: util.Map[String, String] = util.Collections.emptyMap()
}
