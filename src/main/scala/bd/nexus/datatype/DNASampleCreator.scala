package bd.nexus.datatype

import java.io.File

import bd.domainentities.core.{Project, Sample}
import bd.nexus.platform.ClientURI
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.ProcessingType

trait DNASampleCreator {
  /**
   * This overload ignores addProblemPerSampleOfSubSet and subset and delegates to the
   * five-argument overload. Implementations that need either must override this one.
   */
  def createSamples(rowData: Array[SampleCreationData],
                    dnaProcType:ProcessingType,
                    progress:ProgressDone,
                    overwriteExistingSample:(Sample)=>Boolean,
                    auditSampleOverwrite:(Sample)=>Unit,
                    addProblemPerSampleOfSubSet:(String,String)=>Boolean,
                    subset:Option[Seq[String]]):Array[String] = {
    createSamples(rowData, dnaProcType, progress, overwriteExistingSample, auditSampleOverwrite)
  }

  def createSamples(rowData: Array[SampleCreationData],
                    dnaProcType:ProcessingType,
                    progress:ProgressDone,
                    overwriteExistingSample:(Sample)=>Boolean,
                    auditSampleOverwrite:(Sample)=>Unit):Array[String] = {
    // An implementation must override at least one overload, otherwise either call ends in this
    // exception.
    throw new RuntimeException("Should be overridden if called")
  }
  def user: String
  def host: String

  /**
    * Get the Project records for which Samples are being created
    */
  def project:Project

  /**
    * Called to obtain a listing of all Samples which can be created by combining a MateData entry with
    * DNA.  Caution: it is possible for an entry to be null
    */
  def getSampleNames(files:Array[File],progress:ProgressDone):Map[File, Array[String]]

  /**
    * Record a mapping from one sample name to another
    */
  def addSampleNameMapping(from:String,to:String):Unit

  /**
    * Given a file, return the Sample name for that file if one exists
    */
  def sampleName(file:File):String

  /**
    * Given a ClientURI record, return the Sample name for that file if one exists
    */
  def sampleName(clientURI:ClientURI):String

  def problems:Array[String]
  def sampleToProblem:Map[String,String]
}
