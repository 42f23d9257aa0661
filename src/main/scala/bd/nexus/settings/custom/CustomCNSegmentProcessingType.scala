package bd.nexus.settings.custom

import java.util

import bd.collections.genome.GenomeData
import bd.domainentities.core.Sample
import bd.nexus.datatype.FileProcessingType
import bd.nexus.settings.{AbstractDNAProcessingType, CNSegmentCallOperationType, StepAdapterBuilder}
import bd.nexus.settings.custom.CustomCNSegmentProcessingType.{stepAdapters, NAME}
import bd.nexus.{DNAProcess, DNAProcessResult, GenderSpecificCallerParams, Segment, TblValuedRegionConverter}
import _root_.legacy.bd.cgh.model.{Gender, OrganismInfo}
import _root_.legacy.bd.nexcommon.settings.StepAdapter
import _root_.legacy.bd.nexus.process.SegmentCallAlgorithm

/**
 * Settings for processing that uses custom cytonexus call and segmentation settings.
 *
 */
class CustomCNSegmentProcessingType extends AbstractDNAProcessingType(NAME,stepAdapters){

  /**
   * Build the process that applies for the current settings.
   *
   * @return
   */
  override def getDefinedProcess(sample:Sample): DNAProcess = {
    val selectedOperationType = getStepAdapter("Calls").getSelectedOperationType
    selectedOperationType match {
      case op:CNSegmentCallOperationType => {
        new CustomCNCallProcess(op.getOperation)
      }
      // Any other operation type selected for "Calls" fails here, and the exception message is
      // that type's name.
      case x => throw new IllegalStateException(x.getName)
    }
  }

  /**
   * Applied the defined operation to work out the thresholds
   * for calling copy number values for an organism,
   * the sample gender and the control gender.
   *
   * @param fileProcessingType
   * @param organism
   * @param sampleGender
   * @param controlGender
   * @return
   */
  override def getCNCallThresholds(fileProcessingType: FileProcessingType,
                                   organism: OrganismInfo,
                                   sampleGender: Gender,
                                   controlGender: Gender): util.List[util.Map[String, String]] = {
    val segmentToCallAdapter = getStepAdapter("Calls")
    val selectedOperationType = segmentToCallAdapter.getSelectedOperationType
    selectedOperationType match {
      case op:CNSegmentCallOperationType => {
        op.getOperation.callThresholds(organism,sampleGender,controlGender)
      }
      case _ => {
        // The message names the adapter's class, not the selected operation type.
        throw new IllegalStateException(s"Failed to obtain thresholds given ${segmentToCallAdapter.getClass.getName}")
      }
    }
  }
}

private class CustomCNCallProcess(caller:SegmentCallAlgorithm) extends DNAProcess {
  /**
   * Stores the segments that have a value and calls copy number on them.
   *
   * @param gd The data to process
   * @param sample The sample being processed
   * @param organism The organism
   * @return A result holding the CN calls.
   */
  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo):DNAProcessResult = {

    // Only segments whose value at index 2 is a number are stored, so NaN-valued segments never
    // reach the stored data.
    val filteredSegments = gd._1.filter(t => !t.f(2).isNaN)
    sample.dnaData.storeSegments(filteredSegments)

    //Split PAR and non PAR segments when doing CN calls on a male sample
    val cnGd = if (sample.gender.orNull == Gender.Male) splitParAndNoPar(filteredSegments,organism) else filteredSegments

    // Sample and control gender are passed as male flags, together with the selected caller.
    val cnCalls = Segment.call(cnGd,organism,
      GenderSpecificCallerParams(isMale(sample.gender),isMale(sample.controlGender),caller))

    // The stored calls are sized by the organism's autosome count.
    sample.dnaData.storeCalls(cnCalls,organism.autosomeSize)
    DNAProcessResult(Some(cnCalls),None)
  }
  /**
   * Lifts the organism's PAR splitter over the whole genome data, so a segment that crosses a PAR
   * boundary becomes separate PAR and non-PAR pieces.
   */
  private def splitParAndNoPar(data:GenomeData, organism: OrganismInfo):GenomeData = {
    val parRegionData = organism.getPARRegionData
    val op = TblValuedRegionConverter.lift[java.lang.Double, java.lang.Double](organism,parRegionData.splitIntoPARAndNonPARRegions)
    op(data)
  }
}
object CustomCNSegmentProcessingType {

  /**
   * This is the only adapter, and both getDefinedProcess and getCNCallThresholds look up the step
   * named "Calls".
   */
  def stepAdapters: Array[StepAdapter[_]] = {
    Array(
      StepAdapterBuilder.segmentToCallAdapter
    )
  }

  val NAME = "Custom CN Calls"
}
