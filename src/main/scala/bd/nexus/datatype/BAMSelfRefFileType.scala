/*
 * Describes the "BAM WGS Self-Reference" file type as a BAMFileType built from three step
 * adapters, fed with the available SNP files and the genome-masking labels. Its sample creator
 * skips storing the raw file. The copy-number consumer and the male PAR setting are both read from
 * the adapter named "CN from BAM Self-Reference".
 */
package bd.nexus.datatype

import java.io.File

import bd.domainentities.core.{ Project, Sample }
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.StepAdapter
import bd.nexus.datatype.BAMSelfRefFileType._
import bd.nexus.operations.bam.SelfRefBamConsumer
import bd.nexus.settings.StepAdapterBuilder._
import bd.nexus.settings.bam.SelfRefBamOperationType

/**
 * Processing type for "BAM WGS Self-Reference" files
 */
class BAMSelfRefFileType(
  snpFiles: List[String] = Nil,
  genomeMaskingLabels: List[String] = Nil)
    extends BAMFileType(NAME, createAdapters(snpFiles, genomeMaskingLabels)) {

  /**
   * The anonymous creator reports success from storeRawData without writing anything, so loading
   * continues with no raw copy of the file.
   */
  override def getDNASampleCreator(
    manufacturer: String,
    platform:     String,
    organism:     String,
    build:        String,
    user:         String,
    host:         String,
    project:      Project
  ) = new DefaultDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project) {
    /** Don't store the raw file */
    override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = true
  }

  /**
   * Only a SelfRefBamConsumer operation matches; any other operation raises a MatchError.
   */
  override def getCnConsumer: SelfRefBamConsumer =
    getStepAdapter("CN from BAM Self-Reference").getOperation match {
      case consumer: SelfRefBamConsumer => consumer
    }

  /**
   * A selected type that is not a SelfRefBamOperationType, null included, yields true.
   */
  def getMaleParUseChrX: Boolean =
    getStepAdapter("CN from BAM Self-Reference").getSelectedOperationType match {
      case it: SelfRefBamOperationType => it.getMaleParUseChrX
      case _                           => true // If it was not selected before, returns the default value
    }

}

object BAMSelfRefFileType {
  val NAME = "BAM WGS Self-Reference"
  val OLD_NAME = "BAM Self-Reference"
  val ARRAY_TYPE = "SelfReferenceBam"
  /**
   * With ARRAY_TYPE interpolated, this is
   * "Manufacturers/BioDiscovery/SelfReferenceBam/GenomeMasking.tsv".
   */
  val GENOME_MASKING_CONFIG_FILE = s"Manufacturers/BioDiscovery/$ARRAY_TYPE/GenomeMasking.tsv"

  /**
   * SNP files go only to the BAF step, and the masking labels only to the CN step.
   */
  def createAdapters(availableSnpFiles: List[String], genomeMaskingLabels: List[String]): Array[StepAdapter[_]] =
    Array(
      bafFromBamStepAdapter(availableSnpFiles),
      cnFromNgsBamSelfRefStepAdapter(GENOME_MASKING_CONFIG_FILE, genomeMaskingLabels),
      bamReadDepthTrackStepAdapter()
    )

}
