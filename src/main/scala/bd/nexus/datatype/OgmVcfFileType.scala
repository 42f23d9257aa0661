/*
 * Defines the OGM VCF processing type, which has no step adapters, uses the default sample creator
 * and runs a process that yields no genome data. OgmAttributes gathers OGM-specific sample
 * attribute keys from BnSampleClass under shorter names, together with the OGM VCF file extension.
 */
package bd.nexus.datatype

import bd.collections.genome.GenomeData
import bd.domainentities.SampleClass
import bd.domainentities.core.{Sample, Project}
import bd.nexus.process.FileProcess
import bd.nexus.datatype.OgmVcfFileType.NAME
import legacy.bd.cgh.model.OrganismInfo

class OgmVcfFileType extends AbstractFileProcessingType(NAME) with FileProcessingType {

  override def getDNASampleCreator(manufacturer: String,
                                   platform: String,
                                   organism: String,
                                   build: String,
                                   user: String,
                                   host: String,
                                   project: Project) =
    new DefaultDNASampleCreator(this,
                                manufacturer,
                                platform,
                                organism,
                                build,
                                user,
                                host,
                                project)

  override def getProcess(): FileProcess = new OgmFileProcess
}

class OgmFileProcess extends FileProcess {
  /**
   * Both returned GenomeData values are empty and nothing is reported as discarded. Samples of
   * this type therefore get no processed genome data from this step.
   */
  override def run(sample: Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData) =
    GenomeData.empty -> GenomeData.empty
  override def discardedPercent(): Float = 0.0f
}

object OgmVcfFileType {
  val NAME = "OGM VCF"
}

object OgmAttributes {
  import SampleClass.BnSampleClass

  val JOB_ID = BnSampleClass.JOB_ID
  val N50 = BnSampleClass.N50
  val TOTAL_LENGTH = BnSampleClass.TOTAL_LENGTH
  val MAP_RATE = BnSampleClass.MAP_RATE
  val AVG_LABEL_DENSITY = BnSampleClass.AVERAGE_LABEL_DENSITY
  val EFFECTIVE_COVERAGE = BnSampleClass.EFFECTIVE_COVERAGE
  val VCF_FILE_EXTENSION = ".ogm.vcf"

}
