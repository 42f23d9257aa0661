/*
 * Defines the ImaGene processing type, which takes paired experiment and control arrays and runs
 * background correction, flagged-spot removal and normalization on them. The companion object
 * builds the three step adapters, and getProcess later fetches them by name to assemble an
 * ImaGeneFileProcess. ImaGeneDNASampleCreator walks the input rows in experiment/control pairs and
 * records both files in fields. It then lets the parent creator build each sample from the
 * experiment row alone. customizeArrayDataCreation reads those fields to store both files, so it
 * depends on createSamples having set them first.
 */
package bd.nexus.datatype

import java.io.File

import scala.collection.mutable.ArrayBuffer

import bd.domainentities.core.DNAFileType
import bd.domainentities.core.Project
import bd.domainentities.core.Sample
import bd.nexus.process.FileProcess
import bd.nexus.process.imagene.ImaGeneFileProcess
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.operations.BackgroundCorrection
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots
import legacy.bd.nexcommon.settings.CommonStepAdapters
import legacy.bd.nexcommon.settings.ProcessingType
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.nexus.operations.CghNormalization
import legacy.bd.nexus.settings.StepAdapters

class ImaGeneFileType extends AbstractFileProcessingType(ImaGeneFileType.NAME, ImaGeneFileType.createAdapters()) with FileProcessingType {

  // Default values of the two column parameters; getProcess reads them back and passes them as
  // strings to ImaGeneFileProcess.
  addParamValue(ImaGeneFileType.SIG, "Signal Mean")
  addParamValue(ImaGeneFileType.BG, "Background Median")

  override def inputs = Array(DNAFileType.Experiment.toString(), DNAFileType.Control.toString())

  def getProcess(): FileProcess = {
    val bgCorrection = getStepAdapter("Background Correction")
    val removeFS = getStepAdapter("Remove Flagged Spots")
    val norm = getStepAdapter("Normalization")
    // The cast requires the normalization adapter to hold a CghNormalization. The sex-chromosome
    // flag lives in the adapter's common parameters (false as set in createAdapters) and is copied
    // onto the operation each time a process is built.
    val normalizationOp = norm.getOperation.asInstanceOf[CghNormalization]
    normalizationOp.setExcludeSexChrom(norm.getCommonParamValues.getBooleanValue("Exclude sex chromosomes"))
    new ImaGeneFileProcess(getParamValue(ImaGeneFileType.SIG).toString(), getParamValue(ImaGeneFileType.BG).toString(), bgCorrection.getOperation.asInstanceOf[BackgroundCorrection], removeFS.getOperation.asInstanceOf[RemoveFlaggedSpots],
      normalizationOp)
  }

  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String,
    user: String, host: String, project: Project): ImaGeneDNASampleCreator = {
    new ImaGeneDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project)
  }
}

class ImaGeneDNASampleCreator(fileProcessingType: FileProcessingType, manufacturer: String, platform: String,
  organism: String, build: String, user: String, host: String, project: Project) extends DefaultDNASampleCreator(fileProcessingType,
  manufacturer, platform, organism, build, user, host, project) {

  private var currentExpFile: File = null
  private var currentControlFile: File = null
  private var progr: ProgressDone = null

  /**
   * Stores nothing and reports success, so the single-file store does no work; both files are
   * stored in customizeArrayDataCreation instead.
   */
  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = { true }

  /**
   * Reads currentExpFile, currentControlFile and progr, which createSamples sets for the pair
   * being built. Each file is stored under its input label, and the sample lists both file names,
   * experiment first.
   */
  override def customizeArrayDataCreation(sample: Sample) {
    storeRawData(sample, currentExpFile, DNAFileType.Experiment.toString(), progr)
    storeRawData(sample, currentControlFile, DNAFileType.Control.toString(), progr)
    sample.dnaData.setSourceFileNames(Array(currentExpFile.getName(), currentControlFile.getName()))
  }

  override def createSamples(rowData: Array[SampleCreationData], dnaProcType: ProcessingType, progress: ProgressDone, overwriteExistingSample: (Sample) => Boolean, auditSampleOverwrite: (Sample) => Unit): Array[String] = {
    progr = progress
    val successfulSamples = new ArrayBuffer[String]
    // Rows come in pairs: even index is the experiment, the next odd index its control. Integer
    // division drops an unpaired last row, e.g. 5 rows give 2 samples built from rows 0 to 3.
    val sampleCnt: Int = rowData.length / 2
    for (si <- 0 until sampleCnt) {
      var doit: Boolean = true
      val expData = rowData(2 * si)
      if (expData.arrayData.isDefined && expData.sampleName.isDefined) {
        addSampleNameMapping(sampleName(expData.arrayData.get.arrayFile), expData.sampleName.get)
      }
      if (doit) {
        // Kept in fields because the parent createSamples receives only the experiment row;
        // customizeArrayDataCreation picks the pair up from here.
        currentExpFile = expData.arrayData match {
          case Some(arr) => arr.arrayFile
          case _         => null
        }
        val controlCreationData: SampleCreationData = rowData(2 * si + 1)
        // A control that is not array-only aborts the whole call with a RuntimeException, and
        // names of samples already created for earlier pairs are not returned.
        if (!controlCreationData.isArrayOnly) {
          throw new RuntimeException("ImaGene control accepts arrays only")
        }
        currentControlFile = controlCreationData.arrayData.get.arrayFile
        successfulSamples ++= super.createSamples(Array(expData), dnaProcType, progress, overwriteExistingSample, auditSampleOverwrite)
      }
    }
    return successfulSamples.toArray
  }

}

object ImaGeneFileType {
  val NAME = "ImaGene"
  val SIG = "Signal Column"
  val BG = "Background Column"
  val CONTROL_SAMPLE = "Control Sample"

  /**
   * The returned array holds background correction, flagged-spot removal and normalization in that
   * order. The normalization adapter gets the sex-chromosome parameter added as false and its
   * operation type set to Lowess; the flag list for flagged-spot removal is passed through as
   * given.
   */
  def createAdapters(): Array[StepAdapter[_]] = {
    val backgroundCorrection = CommonStepAdapters.backgroundCorrectionStepAdapter(false)
    val removeFlagSpots = CommonStepAdapters.removeIGFlaggedSpotsStepAdapter("1,2,3")
    val normalization = StepAdapters.nomalizationStepAdapter()
    normalization.getCommonParamValues().addParamValue("Exclude sex chromosomes", false)
    normalization.setOperationType("Lowess")
    return Array(backgroundCorrection, removeFlagSpots, normalization)
  }
}
