/*
 * Defines the "Aberrant Cell Fraction" mosaic calling operation type with two registered
 * parameters, mosaic labeling on or off and a percent threshold. getOperation reads both current
 * values and passes them to a new AberrantCellFractionMosaicOp.
 */
package bd.nexus.settings

import bd.nexus.operations.{MosaicCaller, AberrantCellFractionMosaicOp}
import legacy.bd.nexcommon.settings.AbstractOperationType

object MosaicAnalysisOperationType
{
    val THRESHOLD_KEY = "Mosaic Threshold"
    val PERFORM_MOSAIC_KEY = "Mosaic Calling"

    val THRESHOLD_LABEL = "Label anything lower than (%)"
    val PERFORM_MOSAIC_LABEL = "Mosaic Labeling"
}

class MosaicAnalysisOperationType extends AbstractOperationType[MosaicCaller]("Aberrant Cell Fraction")
{

    /**
     * Both values are looked up on every call, so edits to the parameters after construction reach
     * the next operation built.
     */
    override def getOperation(): MosaicCaller = new AberrantCellFractionMosaicOp(thresh, shouldCallMosaics)

    private def thresh: Double = paramValues.getDoubleValue(MosaicAnalysisOperationType.THRESHOLD_KEY)

    private def shouldCallMosaics: Boolean = paramValues.getBooleanValue(MosaicAnalysisOperationType.PERFORM_MOSAIC_KEY)

    // Defaults are labeling off and a threshold of 80 percent, passed as boxed Java values.
    addParamValue(MosaicAnalysisOperationType.PERFORM_MOSAIC_KEY, MosaicAnalysisOperationType.PERFORM_MOSAIC_LABEL, java.lang.Boolean.valueOf(false))
    addParamValue(MosaicAnalysisOperationType.THRESHOLD_KEY, MosaicAnalysisOperationType.THRESHOLD_LABEL, java.lang.Double.valueOf(80))
}
