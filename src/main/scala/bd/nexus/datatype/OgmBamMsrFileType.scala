/*
 * Describes an OGM BAM input type that derives copy number against a multiscale reference. The
 * companion builds three step adapters (BAF, multiscale CN and read-depth track), and the class
 * hands them to OgmBamFileType. getProcess then pulls each adapter's consumer back out to wire an
 * OgmBamMsrFileProcess. The sample creator attaches a BAM reference to each sample before raw data
 * is stored.
 */
package bd.nexus.datatype

import java.io.File
import bd.domainentities.core.{Project, BamReference, Sample}
import bd.nexus.operations.bam.MultiscaleRefBamConsumer
import bd.nexus.process.bam.OgmBamMsrFileProcess
import bd.nexus.settings.StepAdapterBuilder
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.StepAdapter

object OgmBamMsrFileType {
  val NAME: String = "OGM BAM Multiscale"

  val ARRAY_TYPE: String = "OgmBamMultiscale"
  val OGM_LABEL_POS_FILE: String = "OgmLabels/RefPos_DLE1.cmap.gz"

  /**
   * Adapter order is BAF, CN, then read depth; the CN adapter takes the label-position file as its
   * argument.
   */
  def createAdapters(availableBafClusterFiles: List[String]): Array[StepAdapter[_]] = Array(
    StepAdapterBuilder.bafFromOgmBamStepAdapter(availableBafClusterFiles),
    StepAdapterBuilder.cnFromOgmBamMultiScaleStepAdapter(OGM_LABEL_POS_FILE),
    StepAdapterBuilder.bamReadDepthTrackStepAdapter()
  )
}

/**
  * CN from OGM BAM file using multiscale reference
  */
class OgmBamMsrFileType(bafClusterFiles: List[String] = Nil)
  extends OgmBamFileType(OgmBamMsrFileType.NAME, OgmBamMsrFileType.createAdapters(bafClusterFiles)) {

  /**
   * Each call builds a new process from the consumers held by this type's adapters.
   */
  override def getProcess() = new OgmBamMsrFileProcess(getBafConsumer, getCnConsumer, getReadDepthConsumer)

  override def getDNASampleCreator(manufacturer: String,
                                   platform: String,
                                   organism: String,
                                   build: String,
                                   user: String,
                                   host: String,
                                   project: Project): OgmBamMsrDNASampleCreator = {
    new OgmBamMsrDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project)
  }

  private def getCnConsumer: MultiscaleRefBamConsumer = {
    // The lookup uses the literal adapter name, and the match has a single case, so an operation
    // of any other type throws MatchError.
    getStepAdapter("CN from BAM MultiScale").getOperation match {
      case cnConsumer: MultiscaleRefBamConsumer => cnConsumer
    }
  }
}

class OgmBamMsrDNASampleCreator(fileProcessingType: FileProcessingType,
                                manufacturer: String,
                                platform: String,
                                organism: String,
                                build: String,
                                user: String,
                                host: String,
                                project: Project)
  extends OgmBamDNASampleCreator(fileProcessingType,
    manufacturer,
    platform,
    organism,
    build,
    user,
    host,
    project) with CnRefSampleCreator {

  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    // The reference is stored first, and the result of the parent's storeRawData is returned
    // unchanged.
    storeRefToSample(sample, BamReference.OGM_BAM_ENTITY_TYPE)
    super.storeRawData(sample, file, progress)
  }
}
