/*
 * Defines the "VCF Nirvana" SNV processing type, which declares the ".vcf" extension and has a VCF
 * pre-filter step followed by a variant-filter step; getProcess ignores the sample and passes both
 * steps' parameters to a new VCFNirvanaCmdProcess.
 */
package bd.nexus.settings

import bd.domainentities.core.Sample
import bd.nexus.SNVProcess
import bd.nexus.datatype.VCFNirvanaCmdProcess
import legacy.bd.nexcommon.settings.StepAdapter

object NirvanaCmdProcessingType
{
    val NAME = "VCF Nirvana"
    val FILE_EXTENSION = ".vcf"

    def createAdapters(): Array[StepAdapter[_]] =
    {
        Array(StepAdapterBuilder.vcfPreFilterStepAdapter(), StepAdapterBuilder.variantFilterStepAdapter())
    }
}

class NirvanaCmdProcessingType extends AbstractSNVProcessingType(NirvanaCmdProcessingType.NAME, NirvanaCmdProcessingType.createAdapters())
{
    setId("Example VCF Nirvana")

    override def getProcess(sample: Sample): SNVProcess =
    {
        val filterOp = getFilterOpParams
        val prefilterOp = getVcfPrefilterOpParams
        // Prefilter parameters go first in the constructor, matching the adapter order.
        new VCFNirvanaCmdProcess(prefilterOp, filterOp)
    }
}
