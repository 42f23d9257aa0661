/*
 * Holds the user-editable settings for computing B-allele frequency from BAM reads, and turns them
 * into a BafFromBamConsumer. The constructor registers default read-depth, mapping-quality and
 * base-quality reject thresholds, then the SNP file parameter. getOperation reads the current
 * values back, so later edits to these parameters are picked up each time it is called.
 */
package bd.nexus.settings.bam

import bd.nexus.operations.bam.baf.BafFromBamConsumer
import bd.nexus.settings.BAMParam
import legacy.bd.nexcommon.settings.AbstractOperationType

import scala.collection.JavaConversions._

class BafFromBamOperationType(availableSnpFiles : List[String]) extends AbstractOperationType[BafFromBamConsumer]("BAF from BAM Processing")
{
    // Initialization
    addParamValue(BAMParam.REJECT_READS_READ_DEPTH_LT, 20)
    addParamValue(BAMParam.REJECT_READS_WITH_MAPQ_LT, 30)
    addParamValue(BAMParam.REJECT_BASES_WITH_BASE_QUALITY_LT, 20)
    // With no SNP files available, the parameter is a plain value set to the default bin file.
    // Otherwise the user is restricted to the listed files.
    if (availableSnpFiles.isEmpty) addParamValue(BAMParam.SNP_FILE_FOR_BAF, BAMParam.DEFAULT_SNP_BIN_FILE)
    else
    {
        // The default bin file is preferred when it is listed; otherwise the first listed file is
        // used. For example, a list of "x.bin" and "y.bin" without the default gives "x.bin".
        val defBinFile = if (availableSnpFiles.contains(BAMParam.DEFAULT_SNP_BIN_FILE)) BAMParam.DEFAULT_SNP_BIN_FILE else availableSnpFiles.get(0)
        paramValues.addRestrictedParam(BAMParam.SNP_FILE_FOR_BAF, availableSnpFiles.toArray, defBinFile)
    }

    // Overridden Methods
    def getOperation() =
    {
        val readDepthParam = getIntValue(BAMParam.REJECT_READS_READ_DEPTH_LT)
        val readMapQParam = getIntValue(BAMParam.REJECT_READS_WITH_MAPQ_LT)
        val baseQParam = getIntValue(BAMParam.REJECT_BASES_WITH_BASE_QUALITY_LT)
        val snpFileParam = getStringValue(BAMParam.SNP_FILE_FOR_BAF)

        new BafFromBamConsumer(readDepthParam, readMapQParam, baseQParam, snpFileParam)
    }
}
