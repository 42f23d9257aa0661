/*
 * Describes an OGM BAM input type that derives copy number using a self-reference. The companion
 * builds BAF, self-reference CN and read-depth adapters; the CN adapter takes the genome-masking
 * file, the caller's masking labels and the label-position file. getProcess extracts the consumers
 * from those adapters to build an OgmBamSelfRefFileProcess.
 */
package bd.nexus.datatype

import bd.nexus.operations.bam.SelfRefBamConsumer
import bd.nexus.process.bam.OgmBamSelfRefFileProcess
import bd.nexus.settings.StepAdapterBuilder
import legacy.bd.nexcommon.settings.StepAdapter

object OgmBamSelfRefFileType {
  val NAME: String = "OGM BAM Self-Reference"

  val ARRAY_TYPE: String = "OgmBamSelfRef"
  /**
   * ARRAY_TYPE is interpolated into the path, giving
   * "Manufacturers/Bionano/OgmBamSelfRef/GenomeMasking.tsv".
   */
  val GENOME_MASKING_CONFIG_FILE: String = s"Manufacturers/Bionano/$ARRAY_TYPE/GenomeMasking.tsv"
  val OGM_LABEL_POS_FILE: String = "OgmLabels/RefPos_DLE1.cmap.gz"

  def createAdapters(availableBafClusterFiles: List[String], genomeMaskingLabels: List[String]): Array[StepAdapter[_]] = Array(
    StepAdapterBuilder.bafFromOgmBamStepAdapter(availableBafClusterFiles),
    StepAdapterBuilder.cnFromOgmBamSelfRefStepAdapter(GENOME_MASKING_CONFIG_FILE, genomeMaskingLabels, OGM_LABEL_POS_FILE),
    StepAdapterBuilder.bamReadDepthTrackStepAdapter()
  )
}

/**
  * CN from OGM BAM file using self-reference
  */
class OgmBamSelfRefFileType(bafClusterFiles: List[String] = Nil, genomeMaskingLabels: List[String] = Nil)
  extends OgmBamFileType(OgmBamSelfRefFileType.NAME, OgmBamSelfRefFileType.createAdapters(bafClusterFiles, genomeMaskingLabels)) {

  override def getProcess() = new OgmBamSelfRefFileProcess(getBafConsumer, getCnConsumer, getReadDepthConsumer)

  private def getCnConsumer: SelfRefBamConsumer = {
    // An operation that is not a SelfRefBamConsumer throws MatchError.
    getStepAdapter("CN from BAM Self-Reference").getOperation match {
      case cnConsumer: SelfRefBamConsumer => cnConsumer
    }
  }
}
