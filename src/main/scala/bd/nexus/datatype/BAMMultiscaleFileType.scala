/*
 * Defines the multiscale BAM file type. The companion builds its three step adapters: BAF from BAM
 * over the given SNP files, multiscale copy number from BAM, and the read-depth track. The class
 * hands these and its name to BAMFileType and reads the copy-number consumer from the multiscale
 * adapter. Its sample creator records a BAM reference on the sample instead of storing the file's
 * raw data.
 */
package bd.nexus.datatype

import scala.collection.JavaConversions.setAsJavaSet
import scala.collection.JavaConversions.asScalaSet
import bd.domainentities.core.BamReference
import bd.domainentities.core.Project
import bd.domainentities.core.Sample
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.StepAdapter
import bd.nexus.settings.StepAdapterBuilder
import bd.nexus.operations.bam.MultiscaleRefBamConsumer
import java.io.File

object BAMMultiscaleFileType{
  val NAME = "BAM Multiscale"
  val ARRAY_TYPE = "BamToCnv"
  
  /**
   * Adapters are returned in BAF, copy number, read depth order; only the BAF adapter receives
   * availableSnpFiles, which defaults to Nil through the class constructor.
   */
  def createAdapters(availableSnpFiles: List[String]) : Array[StepAdapter[_]] = {
    Array( StepAdapterBuilder.bafFromBamStepAdapter(availableSnpFiles),
    	StepAdapterBuilder.cnFromNgsBamMultiScaleStepAdapter(),
    	StepAdapterBuilder.bamReadDepthTrackStepAdapter())
  }
}

/**
 * File Type for multi scale bam
 * @param snpFiles available SNP files for the BAF from BAM step
 */
class BAMMultiscaleFileType(snpFiles: List[String] = Nil) extends 
	BAMFileType(BAMMultiscaleFileType.NAME, BAMMultiscaleFileType.createAdapters(snpFiles)){

  override def getDNASampleCreator(manufacturer: String,
    platform: String,
    organism: String,
    build: String,
    user: String,
    host: String,
    project: Project) = new BAMMultiscaleDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project)

  /**
   * Narrows the inherited return type to MultiscaleRefBamConsumer; an operation of any other type
   * makes the single-case match throw MatchError.
   */
  override def getCnConsumer: MultiscaleRefBamConsumer =
    getStepAdapter("CN from BAM MultiScale").getOperation match {
      case f: MultiscaleRefBamConsumer => f
    }
}

/**
 * Class to deal with creation of sample from bam files
 */
class BAMMultiscaleDNASampleCreator(
  fileProcessingType: FileProcessingType,
  manufacturer: String,
  platform: String,
  organism: String,
  build: String,
  user: String,
  host: String,
  project: Project) extends DefaultDNASampleCreator(fileProcessingType, manufacturer, platform, organism, build, user, host, project) with CnRefSampleCreator{

  /**
   * BAMs stored as reference
   */
  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    // The file and progress arguments are not read here; only the BAM reference entity type is
    // passed to storeRefToSample, and the method reports true whatever that call did.
    storeRefToSample(sample, BamReference.ENTITY_TYPE)
    true
  }
}
