/*
 * Registers the methylation FinalReport file type under a fixed name, giving each request a fresh
 * FinalReport process and a methylation sample creator bound to this type.
 */
package bd.nexus.datatype

import legacy.bd.nexcommon.settings.StepAdapter
import bd.domainentities.core.Project

class IlluminaMethFinalReportFileType
  extends AbstractFileProcessingType(
    IlluminaMethFinalReportFileType.NAME,
    IlluminaMethFinalReportFileType.createAdapters)
  with FileProcessingType {

  override def getProcess() = {
    new IlluminaMethFinalReportFileProcess
  }

  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String,
    build: String, user: String, host: String, project: Project): IlluminaMethylationSampleCreator = {
    new IlluminaMethylationSampleCreator(this, manufacturer, platform, organism,
      build, user, host, project)
  }
}

object IlluminaMethFinalReportFileType {
  val NAME = "Illumina Methylation FinalReport"
  /**
   * No step adapters: an empty array.
   */
  def createAdapters() = Array[StepAdapter[_]]()
}
