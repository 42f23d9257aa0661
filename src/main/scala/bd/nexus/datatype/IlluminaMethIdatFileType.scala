/*
 * Registers the Illumina methylation .idat file type under NAME with no step adapters. It pairs
 * IlluminaMethIdatFileProcess for reading files with IlluminaMethIdatSampleCreator for building
 * samples.
 */
package bd.nexus.datatype

import bd.domainentities.core.Project
import legacy.bd.nexcommon.settings.StepAdapter

/**
 * Methylation data from Illumina .idat files.
 */
class IlluminaMethIdatFileType
  extends AbstractFileProcessingType(
    IlluminaMethIdatFileType.NAME,
    IlluminaMethIdatFileType.createAdapters())
  with FileProcessingType
{

  /**
   * Each call builds a new process.
   */
  override def getProcess() = new IlluminaMethIdatFileProcess

  override def getDNASampleCreator(
    manufacturer : String,
    platform : String,
    organism : String,
    build : String,
    user : String,
    host : String,
    project : Project) : IlluminaMethIdatSampleCreator =
  {
    new IlluminaMethIdatSampleCreator(this, manufacturer, platform, organism,
      build, user, host, project);
  }
}

object IlluminaMethIdatFileType {
  val NAME = "Illumina Methylation IDAT"
  /**
   * The array is empty, so this type adds no step adapters.
   */
  def createAdapters() : Array[StepAdapter[_]] = Array[StepAdapter[_]]()
}
