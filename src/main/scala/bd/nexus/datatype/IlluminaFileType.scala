/*
 * Defines the Illumina Final Report file type, which has no step adapters and hands out a new
 * Illumina process and an Illumina sample creator built from this type.
 */
package bd.nexus.datatype

import legacy.bd.nexcommon.settings.StepAdapter
import bd.domainentities.workflow.Implicits._
import bd.domainentities.core.Project

class IlluminaFileType extends AbstractFileProcessingType(
    IlluminaFileType.NAME, IlluminaFileType.createAdapters) with FileProcessingType {
  
  /**
   * Each call gets a fresh process, since IlluminaFileProcess keeps the discarded percentage as
   * state.
   */
  override def getProcess(): IlluminaFileProcess = new IlluminaFileProcess()  
  
  override def gammaForPlatform(): Double = 0.383
  
  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String,
    user: String, host: String, project: Project): DNASampleCreator = {
    // The type passes itself as the creator's FileProcessingType.
    new IlluminaDNASampleCreator(this, manufacturer, platform, organism,
        build, user, host, project)    
  }
  
}

object IlluminaFileType {
  
  val NAME = "Illumina Final Report"
  def createAdapters(): Array[StepAdapter[_]] = {
    Array()
  }  
  
}
