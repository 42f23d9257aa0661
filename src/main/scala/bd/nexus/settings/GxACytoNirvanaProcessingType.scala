/*
 * Defines the "GxA-Cyto Nirvana" SNV processing type, which declares the ".gtc" extension and has
 * a single SNP variant-filter step; getProcess ignores the sample and builds a
 * GxACytoNirvanaProcess from the filter parameters.
 */
package bd.nexus.settings

import bd.domainentities.core.Sample
import bd.nexus.SNVProcess
import bd.nexus.datatype.GxACytoNirvanaProcess
import legacy.bd.nexcommon.settings.StepAdapter

object GxACytoNirvanaProcessingType
{
    val NAME = "GxA-Cyto Nirvana"
    val FILE_EXTENSION = ".gtc"

    /**
     * Evaluated in each constructor call, so every instance gets its own adapter array.
     */
    def createAdapters(): Array[StepAdapter[_]] =
    {
        Array(StepAdapterBuilder.snpVariantFilterStepAdapter())
    }
}

class GxACytoNirvanaProcessingType extends AbstractSNVProcessingType(
    GxACytoNirvanaProcessingType.NAME, GxACytoNirvanaProcessingType.createAdapters())
{
    setId("Example GxA-Cyto Nirvana")

    override def getProcess(sample: Sample): SNVProcess =
    {
        val filterOp = getFilterOpParams
        new GxACytoNirvanaProcess(filterOp)
    }

}
