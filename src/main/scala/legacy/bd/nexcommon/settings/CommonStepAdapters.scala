package legacy.bd.nexcommon.settings

import legacy.bd.nexcommon.operations.{BackgroundCorrection, RemoveFlaggedSpots}

/**
 * Steps shared by the two-channel file types; each call builds a new adapter.
 */
object CommonStepAdapters {
  private val FLAGS = "Flags"
  private val SUBTRACT_BACKGROUND = "Subtract background"

  /** Flags as named in the file's flag columns, e.g. "IsSaturated,IsFeatNonUnifOL". */
  def removeFlaggedSpotsStepAdapter(flags: String): StepAdapter[RemoveFlaggedSpots] = flagStep("Flagged Spots", flags)

  /** ImaGene flag codes, e.g. "1,2,3". */
  def removeIGFlaggedSpotsStepAdapter(flags: String): StepAdapter[RemoveFlaggedSpots] = flagStep("ImaGene Flags", flags)

  private def flagStep(opName: String, flags: String) = new StepAdapter[RemoveFlaggedSpots]("Remove Flagged Spots",
    new AbstractOperationType[RemoveFlaggedSpots](opName) {
      addParamValue(FLAGS, flags)

      def getOperation(): RemoveFlaggedSpots = new RemoveFlaggedSpots(getStringValue(FLAGS))
    })

  /** @param subtract whether the background is subtracted by default */
  def backgroundCorrectionStepAdapter(subtract: Boolean): StepAdapter[BackgroundCorrection] =
    new StepAdapter[BackgroundCorrection]("Background Correction",
      new AbstractOperationType[BackgroundCorrection]("Background Subtraction") {
        addParamValue(SUBTRACT_BACKGROUND, subtract)

        def getOperation(): BackgroundCorrection = new BackgroundCorrection(getBooleanValue(SUBTRACT_BACKGROUND))
      })
}
