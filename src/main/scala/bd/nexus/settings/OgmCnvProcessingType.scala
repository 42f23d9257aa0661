/*
 * Builds the "OGM CNV" DNA processing type around a single "Calls" step whose only operation holds
 * copy-number call thresholds. The companion creates that step with seven default thresholds. The
 * class reads the step's current operation on each use, both to build the OgmCnvProcess and to ask
 * that process's segmenter for call threshold tables.
 */
package bd.nexus.settings

import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.datatype.FileProcessingType
import bd.nexus.process.ogm.OgmCnvProcess
import java.util
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexcommon.settings.{OperationType, StepAdapter}

object OgmCnvProcessingType
{
    val NAME = "OGM CNV"

    def createAdapters(): Array[StepAdapter[_]] = Array(cnScaleCallThreshold())

    def cnScaleCallThreshold(): StepAdapter[CnCallThresholds] =
    {
        val thresholdOperationType = new CnThresholdCallsOperationType("Threshold")

        import CnThresholdCallsOperationType._
        val nameToDisplayName = CnThresholdCallsOperationType.thresholdsToDisplayName
        // Uses the display name when one is known for the parameter
        def addParamValue(paramName: String, value: Double): Unit = nameToDisplayName.get(paramName) match
        {
            case Some(displayName) => thresholdOperationType.addParamValue(paramName, displayName, Double.box(value))
            case _ => thresholdOperationType.addParamValue(paramName, Double.box(value))
        }

        // Four general thresholds come first, then three for male sex chromosomes, for example
        // 2.25 for a gain and 1.75 for a loss.
        addParamValue(THRESHOLD_HIGH_GAIN, 4.5)
        addParamValue(THRESHOLD_GAIN, 2.25)
        addParamValue(THRESHOLD_LOSS, 1.75)
        addParamValue(THRESHOLD_BIG_LOSS, 0.5)
        addParamValue(THRESHOLD_MALE_SEX_CHROM_GAIN, 1.3)
        addParamValue(THRESHOLD_MALE_SEX_CHROM_HIGH_GAIN, 3.0)
        addParamValue(THRESHOLD_MALE_SEX_CHROM_BIG_LOSS, 0.2)

        // thresholdOp looks this step up by the name "Calls", so the two names must match.
        new StepAdapter[CnCallThresholds]("Calls", Array[OperationType](thresholdOperationType))
    }
}

class OgmCnvProcessingType extends AbstractDNAProcessingType(OgmCnvProcessingType.NAME, OgmCnvProcessingType.createAdapters())
{
    override def getDefinedProcess(sample: Sample): DNAProcess = new OgmCnvProcess(thresholdOp)

    /**
     * Builds a segmenter from the current thresholds and returns its threshold maps for the
     * organism and the sample gender.
     */
    override def getCNCallThresholds(fileProcessingType: FileProcessingType, organism: OrganismInfo, sampleGender: Gender, controlGender: Gender): util.List[util.Map[String, String]] =
    {
        val segmenter = OgmCnvProcess.getSegmenter(thresholdOp)
        segmenter.callThresholds(organism, sampleGender, sampleGender)
    }

    /**
     * Read fresh on every call so parameter edits apply; a selected operation that is not a
     * CnCallThresholds raises a MatchError.
     */
    private def thresholdOp: CnCallThresholds = getStepAdapter("Calls").getOperation() match
    {
        case thresholds: CnCallThresholds => thresholds
    }
}
