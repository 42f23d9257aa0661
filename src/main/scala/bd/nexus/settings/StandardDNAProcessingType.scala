/*
 * Builds the ordered step adapters for standard DNA processing and passes them to
 * AbstractDNAProcessingType through the constructor, with the class's flags choosing which steps
 * appear and how analysis is configured.
 */
package bd.nexus.settings

import legacy.bd.nexcommon.settings.StepAdapter

object StandardDNAProcessingType {
  def createAdapters(systematicCorrectionFiles: List[String], includeSnpSegmentations: Boolean, autoDetectGender: Boolean, includeOneOneLossParam: Boolean): Array[StepAdapter[_]] = {
    // Gender detection sits between recentering and analysis only when autoDetectGender is set;
    // otherwise its slot is null and the filter drops it, leaving six adapters instead of seven.
    Array[StepAdapter[_]](
      StepAdapterBuilder.correctionStepAdapter(systematicCorrectionFiles),
      StepAdapterBuilder.recenterStepAdapter(),
      if (autoDetectGender) StepAdapterBuilder.autoGenderDetection else null,
      StepAdapterBuilder.analysisStepAdapter(includeSnpSegmentations, includeOneOneLossParam),
      StepAdapterBuilder.aneusomyStepAdapter(),
      StepAdapterBuilder.qcOperationStepAdapter(),
      StepAdapterBuilder.aberrantCellFractionMosaicStepAdapter()
    ).filter(element => element != null)

  }
}

abstract class StandardDNAProcessingType(name: String,
                                systematicCorrectionFiles: List[String],
                                includeSnpSegmentations: Boolean = true,
                                autoDetectGender: Boolean = false,
                                includeOneOneLossParam: Boolean = true)
  extends AbstractDNAProcessingType(name, StandardDNAProcessingType.createAdapters(systematicCorrectionFiles, includeSnpSegmentations, autoDetectGender, includeOneOneLossParam)) {
  /**
   * Reports the constructor flag, which defaults to true.
   */
  override def includesSnpSegmentation: Boolean = includeSnpSegmentations
}
