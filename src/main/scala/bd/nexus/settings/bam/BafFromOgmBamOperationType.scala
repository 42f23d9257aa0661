/*
 * Holds the user-editable settings for computing B-allele frequency from OGM BAM data, and turns
 * them into a BafFromOgmBamConsumer. The constructor registers default label-coverage and
 * mapping-quality reject thresholds, then the cluster-file parameter. getOperation reads the
 * current values back and packs them into one OgmBafCalcParams object.
 */
package bd.nexus.settings.bam

import bd.nexus.operations.bam.baf.{BafFromOgmBamConsumer, OgmBafCalcParams}
import bd.nexus.settings.BAMParam
import legacy.bd.nexcommon.settings.AbstractOperationType

import scala.collection.JavaConversions._

class BafFromOgmBamOperationType(availableSnpFiles : List[String]) extends AbstractOperationType[BafFromOgmBamConsumer]("BAF from OGM BAM Processing")
{
    // Initialization
    addParamValue(BAMParam.REJECT_LABELS_WITH_COVERAGE_LT, 20)
    addParamValue(BAMParam.REJECT_READS_WITH_MAPQ_LT, 30)
    // With no files available, the cluster-file parameter is a plain value set to the default
    // cluster file. Otherwise the user must choose from the listed files.
    if (availableSnpFiles.isEmpty) addParamValue(BAMParam.OGM_BAF_CLUSTER_FILE, BAMParam.DEFAULT_OGM_BAF_CLUSTER_FILE)
    else
    {
        // The default cluster file is preferred when it is listed; otherwise the first listed file
        // is used. For example, a list of "p" and "q" without the default gives "p".
        val defaultFile = if (availableSnpFiles.contains(BAMParam.DEFAULT_OGM_BAF_CLUSTER_FILE)) BAMParam.DEFAULT_OGM_BAF_CLUSTER_FILE else availableSnpFiles.get(0)
        paramValues.addRestrictedParam(BAMParam.OGM_BAF_CLUSTER_FILE, availableSnpFiles.toArray, defaultFile)
    }

    // Overridden Methods
    def getOperation() =
    {
        // Despite the variable's name, this reads the label-coverage threshold.
        val readDepthParam = getIntValue(BAMParam.REJECT_LABELS_WITH_COVERAGE_LT)
        val readMapQParam = getIntValue(BAMParam.REJECT_READS_WITH_MAPQ_LT)
        val clusterFileParam = getStringValue(BAMParam.OGM_BAF_CLUSTER_FILE)

        val bafCalcParams = new OgmBafCalcParams(readDepthParam, readMapQParam, clusterFileParam)

        new BafFromOgmBamConsumer(bafCalcParams)
    }
}
