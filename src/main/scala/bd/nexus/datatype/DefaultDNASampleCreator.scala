/*
 * Creates or updates DNA samples in a project from rows of creation data, each naming array,
 * sequence-variant, structural-variant or BAM files. createSamples walks the rows and hands
 * BAM-only rows to handleBamOnly and storeBamFile. For other rows it resolves the sample name,
 * checks any existing sample with ExistingSampleTester, then loads files through addModalities,
 * which splits into a new-sample path and an existing-sample path that both end in
 * addModalitiesToSample. Samples are staged while being written and unstaged afterwards, and most
 * per-sample failures are recorded through addProblem. The names of samples that loaded are
 * returned.
 */
package bd.nexus.datatype

import java.io.File
import java.io.IOException

import scala.collection.mutable
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.apache.commons.io.FilenameUtils

import bd.common.util.CleanCallable
import bd.dbentities.io.PathExistsException
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.DbURI
import bd.domainentities.core.EntityAccessException
import bd.domainentities.core.Project
import bd.domainentities.core.Sample
import bd.domainentities.core.WorkflowStage
import bd.nexus.MultiProgressDone
import bd.nexus.platform.ClientURI
import bd.nexus.platform.PlatformURIMapper
import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.ProcessingType
import legacy.bd.util.CompletionException

/**
 * Sample creation from array, sequence variant, structural variant
 * and BAM data.
 */
class DefaultDNASampleCreator (
    fileProcessingType: FileProcessingType,
    manufacturer: String,
    platform: String,
    organism: String,
    build: String,
    user: String,
    host: String,
    project: Project) extends AbstractDNASampleCreator(
      fileProcessingType,
      manufacturer,
      platform,
      organism,
      build,
      user,
      host,
      project) {

  /**
   * Returns the sample's own sub progress when the progress tracks several samples.
   */
  def sampleProgress(progress: ProgressDone, sampleName: String): ProgressDone = {
    // A MultiProgressDone gives each sample its own sub progress keyed by sample name; any other
    // progress is shared by every sample.
    progress match {
      case multiProgress: MultiProgressDone => multiProgress.getSubProgress(sampleName)
      case _ => progress
    }
  }

  // TODO Ask whether to overwrite existing data?
  // TODO Show ImportResultsDialog
  /**
   *  Add samples using with the selected file(s).
   */
  override def createSamples(
    rowData: Array[SampleCreationData],
    dnaProcType: ProcessingType, // TODO Remove for all
    progress: ProgressDone,
    overwriteExistingSample: Sample => Boolean,
    auditSampleOverwrite: Sample => Unit): Array[String] = {

    // Collects the names returned to the caller; a sample reported through addProblem is never
    // added here.
    val successfulSamples = mutable.ArrayBuffer[String]()

    // Cancellation is checked only before each row, so a row already being loaded runs to
    // completion.
    for (creationData <- rowData if !progress.isCancelled) {

      // BAM_ONLY data type
      if (creationData.isBamOnly) {
        // BAM-only rows never create a sample; they can only attach a BAM file to a sample that
        // already exists.
        handleBamOnly(creationData, overwriteExistingSample, successfulSamples)
       } else {

        // get sample for new or already existing sample name

        val sampleName = getSampleName(creationData)

        // This handle is used as the target only when the tester finds no existing sample; see
        // getCorrectSample.
        val sample = super.project.sample(sampleName)

        // The tester checks for a staged, locked or under-review sample and for a sample type that
        // differs from the row's type.
        val existingSampleTester = ExistingSampleTester(
            super.project,
            sampleName
        ).testStagedLockedUnderReview.compareSampleType(creationData.sampleType)

        val selectedSample = getCorrectSample(existingSampleTester, sample)
        // Remembered before loading so the failure branch can tell a sample this row created from
        // one that was already there.
        val existingSampleFound = existingSampleTester.sample.isDefined

        // A sample the tester finds fault with is reported and skipped: nothing is loaded into it.
        if (existingSampleTester.isFineOrElse(addProblem)) addModalities(
            creationData,
            existingSampleTester,
            sampleProgress(progress, sampleName),
            overwriteExistingSample,
            sample,
            existingSampleFound
            ) match {
          // A sample that is still staged after loading is marked as completed before it is
          // unstaged.
          case Success(_) => {
            if (selectedSample.isStaged) {
              selectedSample.dnaData.markCreationCompleted()
              selectedSample.unStage(false)
            }

            successfulSamples += selectedSample.name
          }
          // A failed sample is unstaged and, if this row created its record, deleted; its name is
          // not returned. A sample that existed before keeps its record.
          case Failure(e) => {
            handleExceptions(selectedSample.name, e)
            // TODO Simplify if possible
            if (selectedSample.isStaged) {
              selectedSample.unStage(false)
            }
            if (!existingSampleFound && selectedSample.exists) {
              selectedSample.delete
            }
          }
        }

      }
    }

    successfulSamples.toArray
  }

  // TODO lookup method defined as Nexus UI
  private def getSampleName(creationData: SampleCreationData): String = {
      // An explicit sample name wins. Otherwise the name comes from the first file present,
      // checked in the order array, sequence variant, structural variant.
      if (creationData.arrayData.isDefined) {
        creationData.sampleName.getOrElse(sampleName(creationData.arrayData.get.arrayFile))
      } else if (creationData.seqvarData.isDefined) {
        creationData.sampleName.getOrElse(sampleName(creationData.seqvarData.get.seqVarFile))
      } else if (creationData.svData.isDefined) {
        creationData.sampleName.getOrElse(sampleName(creationData.svData.get.svFile))
      } else {
        // This is thrown outside the per-row Try, so it leaves createSamples rather than being
        // recorded as a problem.
        throw new CompletionException("Error: Invalid Sample")
      }
  }

  private def handleBamOnly(
      creationData: SampleCreationData,
      overwriteExistingSample: Sample => Boolean,
      successfulSamples: mutable.ArrayBuffer[String] ) {

      // The row is expected to hold bamData; the code reads it with get in both branches.
      val sampleName = creationData.sampleName

      // TODO refactor
      if (sampleName.isDefined && super.project.sample(sampleName.get).exists) {
        val sname = sampleName.get
        storeBamFile(
            sname,
            creationData.sampleType,
            creationData.bamData.get.bamFile,
            successfulSamples,
            overwriteExistingSample)
      } else {
        // For a BAM URI ending in tumor.bam the problem is filed under the name tumor when the row
        // gives no sample name.
        val bamFileName = FilenameUtils.getName(creationData.bamData.get.bamFile.uri.toString)

        this.addProblem(
        sampleName.getOrElse(FilenameUtils.removeExtension(bamFileName)),
        s"BAM file $bamFileName can not be uploaded by itself.")
      }
  }

  /**
   * Any Throwable raised while loading becomes a Failure holding a CompletionException with only
   * the original message, so the original exception type does not reach handleExceptions.
   */
  private def addModalities(
      creationData: SampleCreationData,
      existingSampleTester: ExistingSampleTester,
      progress: ProgressDone,
      overwriteExistingSample: Sample => Boolean,
      sample: Sample,
      sampleExists: Boolean): Try[Unit] = {

    try {
      val selectedSample = getCorrectSample(existingSampleTester, sample)

      if (sampleExists) {

        // The user callback is asked only when the tester finds no fault, and its answer decides
        // whether the requested modalities are replaced.
        val overwrite =
          existingSampleTester
            .isFineOrElse(addProblem) && overwriteExistingSample(selectedSample)

        // Data is loaded when the user agreed to overwrite or when none of the requested
        // modalities has data yet. Otherwise nothing is loaded, yet Success is still returned and
        // the sample is counted as successful.
        if (overwrite || !anyModalityExists(creationData, selectedSample)) {

          if (overwrite) {
              // Only the requested array, sequence-variant and structural-variant data is deleted
              // here; BAM data is replaced later by storeBamData.
              deleteExistingData(creationData, selectedSample)
          }

          addModalitiesToExistingSample(
              creationData,
              selectedSample,
              creationData.arrayData.map(_.arrayFile),
              creationData.seqvarData.map(_.seqVarFile),
              creationData.bamData.map(_.bamFile),
              creationData.svData.map(_.svFile),
              progress)
        }

        // The Try returned by addModalitiesToExistingSample is not inspected; Success is returned
        // whenever no exception was thrown.
        Success()

      } else {

        // New sample

        addModalitiesToNewSample(
            creationData,
            selectedSample,
            creationData.arrayData.map(_.arrayFile),
            creationData.seqvarData.map(_.seqVarFile),
            creationData.bamData.map(_.bamFile),
            creationData.svData.map(_.svFile),
            creationData.gender,
            progress)
      }
    } catch {
      case e: Throwable => Failure(new CompletionException(e.getMessage))
    }
  }

  private def addModalitiesToNewSample(
      creationData: SampleCreationData,
      sample: Sample,
      arrayFile: Option[File],
      seqVarFile: Option[ClientURI],
      bamFile: Option[ClientURI],
      svFile: Option[File],
      gender: String,
      progress: ProgressDone): Try[Unit] = {

    // The sample is created and staged before any attributes or files are written, so a later
    // failure leaves a staged record that createSamples unstages and deletes.
    sample.create(creationData.sampleType)
    sample.stage(super.user, super.host)

    // Only new samples get organism, build, creation start time and creator attributes; existing
    // samples keep theirs.
    var attrMap = Map[String, String](
        DNASampleData.ORG -> super.organism,
        DNASampleData.BUILD -> super.build,
        DNASampleData.CREATION_START_DATE -> sample.dnaData.serverDateString,
        DNASampleData.CREATION_START_TIMESTAMP -> sample.dnaData.serverTimeStamp.toString,
        DNASampleData.CREATED_BY -> super.user)

    if (creationData.arrayData.isDefined) {
      attrMap += (
          DNASampleData.DATATYPE -> super.fileProcessingType.getName,
          DNASampleData.MANUFACTURER -> super.manufacturer,
          DNASampleData.PLATFORM -> super.platform)
    }

    // Gender is recorded only for new samples.
    sample.updateFactors(Map(Sample.GENDER -> gender))

    addModalitiesToSample(
        creationData,
        sample,
        attrMap,
        arrayFile,
        seqVarFile,
        bamFile,
        svFile,
        progress)
  }

  private def addModalitiesToExistingSample(
    creationData: SampleCreationData,
    sample: Sample,
    arrayFile: Option[File],
    seqVarFile: Option[ClientURI],
    bamFile: Option[ClientURI],
    svFile: Option[File],
    progress: ProgressDone): Try[Unit] = {

    // Existing samples are reset to the not-reviewed workflow stage, and array loads also mark the
    // status as loading.
    sample.stage(super.user, super.host)

    var attrMap = Map[String, String](
        DNASampleData.WF_STAGE -> WorkflowStage.NOT_REVIEWED)

    if (creationData.arrayData.isDefined) {
      attrMap += (DNASampleData.STATUS -> DNASampleData.LOADING)
    }
    
    addModalitiesToSample(
      creationData,
      sample,
      attrMap,
      arrayFile,
      seqVarFile,
      bamFile,
      svFile,
      progress)
  }

  private def removeRawData(sample: Sample) {
    // Every raw file listed for the sample is removed, not only files of the current data type.
    val filenames = sample.dnaData.listFilenames()

    for (fn <- filenames) {
      sample.dnaData.removeFile(fn)
    }
  }

  private def addModalitiesToSample(
    creationData: SampleCreationData,
    sample: Sample,
    attrMap: Map[String, String],
    arrayFile: Option[File],
    seqVarFile: Option[ClientURI],
    bamFile: Option[ClientURI],
    svFile: Option[File],
    progress: ProgressDone): Try[Unit] = {

    // The array attributes added below overwrite equal keys already placed by
    // addModalitiesToNewSample with the same values.
    var attrMapMutable = attrMap

    if (creationData.arrayData.isDefined) {
      attrMapMutable += (
            DNASampleData.DATATYPE -> super.fileProcessingType.getName,
            DNASampleData.MANUFACTURER -> super.manufacturer,
            DNASampleData.PLATFORM -> super.platform)

      // First remove any existing raw data
      removeRawData(sample)

      // Store new raw data
      val storeSuccessful = storeRawData(sample, arrayFile.get, progress)

      // The customizeArrayDataCreation hook runs only when the raw data was stored.
      if (storeSuccessful) {
        customizeArrayDataCreation(sample)
      }
    }

    if (creationData.seqvarData.isDefined) {
      // Existing sequence-variant data is never replaced here. In the overwrite case
      // deleteExistingData has already removed it, and otherwise anyModalityExists has confirmed
      // there is none.
      if (!sample.dnaData.seqvarData.exists) {
         storeSeqVarData(sample, seqVarFile.get, creationData.seqvarData.get.dataType)
      }
    }

    if (creationData.svData.isDefined) {
      if (!sample.dnaData.svData.exists) {
        storeSvData(sample, creationData.svDataType, svFile.get)
      }
    }

    if (creationData.bamData.isDefined) {
      // TODO refactor
      if (bamFile.isDefined) {
        // bamFile is derived from bamData, so both are defined together.
        DefaultDNASampleCreator.storeBamData(sample, bamFile.get)
      }
    }


    // Attributes are written after all files, so an exception while storing files leaves them
    // unchanged.
    sample.dnaData.updateAttributes(attrMapMutable)

    Success()
  }

  private def deleteExistingData(creationData: SampleCreationData, existingSample: Sample) {
    // The sample is staged only for the deletions, then unstaged and reloaded so later steps see
    // the project's current copy.
    existingSample.stage(super.user, super.host)

    if (creationData.arrayData.isDefined) {
      if (existingSample.hasArrayData) {
        existingSample.resetCnAndSv
      }
    }

    if (creationData.seqvarData.isDefined) {
      if (existingSample.hasSeqVarData) {
        existingSample.dnaData.deleteSeqVarData
      }
    }

    if (creationData.svData.isDefined) {
      if (existingSample.dnaData.svData.exists) {
        existingSample.dnaData.deleteSvData
      }
    }

    existingSample.unStage(false)
    super.project.reload(existingSample)
  }

  private def anyModalityExists(creationData: SampleCreationData, existingSample: Sample): Boolean = {
    // Returns true when any modality requested by the row already has data. A row with array and
    // BAM files against a sample that only has a BAM URI returns true.
    var foundExistingModality = false
    // Check for existing modality data in the sample record to see if we are overwriting
    if (creationData.arrayData.isDefined) {
      if (existingSample.hasArrayData) {
        foundExistingModality = true
      }
    }

    if (creationData.seqvarData.isDefined) {
      if (existingSample.hasSeqVarData) {
        foundExistingModality = true
      }
    }

    if (creationData.svData.isDefined) {
      if (existingSample.dnaData.svData.exists) {
        foundExistingModality = true
      }
    }

    if (creationData.bamData.isDefined) {
      if (existingSample.dnaData.bamData.fileDbURI.isDefined) {
        foundExistingModality = true
      }
    }

    foundExistingModality
  }

  private def getCorrectSample(existingSampleTester: ExistingSampleTester, sample: Sample): Sample = {
    // An existing sample found by the tester is preferred over the handle from project.sample.
    existingSampleTester.sample match {
      case Some(existingSample) => existingSample
      case None => sample
    }
  }

  /**
   * Extension point.
   *
   * Subclasses can implement custom post array data creation actions like
   * create project locus set based on the locus set affected by the array
   * data creation process.
   */
  protected def customizeArrayDataCreation(sample: Sample) {
    // do nothing
  }

  
  private def handleExceptions(
      sampleName: String,
      e: Throwable) {
    
    e match {
      // Each exception type maps to its own problem message. IOExceptions and unexpected errors
      // also print their stack trace.
      case e: PathExistsException =>
        addProblem(
          sampleName,
          s"Sample $sampleName already exists.")
      case e: IOException =>
        e.printStackTrace()
        addProblem(sampleName, e.getMessage)
      case e: EntityAccessException =>
        addProblem(sampleName, e.longMessage)
      case e: CompletionException =>
        addProblem(sampleName, e.getMessage)
      case e: Throwable =>
        val msg = "Unexpected Error " + e.getMessage
        this.addProblem(sampleName, msg)
        e.printStackTrace()
    }
  }

  private def storeBamFile(
    sampleName: String,
    sampleType: String,
    bamUri: ClientURI,
    successfulSamples: mutable.ArrayBuffer[String],
    overwriteExistingSample: Sample => Boolean) {

    // Besides the usual staged, locked and review checks, this tester also flags a sample whose
    // DNA data is pending for processing.
    val existenceTester = ExistingSampleTester(
        super.project,
        sampleName
        ).testStagedLockedUnderReview.test { s =>
          if (s.dnaData.isPending) {
            "Already submitted for processing"
          } else {
            ""
          }
        }

    // A BAM file alone can never create a sample.
    if (existenceTester.sample.isEmpty) {
      addProblem(
        sampleName,
        "BAM file can not be uploaded by itself.")
    }   else if (existenceTester.isFineOrElse(addProblem)) {

      val sample = existenceTester.sample.get

      if (sampleType == sample.sampleType) {
        // An existing BAM is replaced only if the user agrees. If the user declines, nothing is
        // stored, no problem is recorded and the name is not returned.
        if (sample.dnaData.bamData.fileDbURI.isEmpty ||
            overwriteExistingSample(sample)) {

          // The store runs inside a project transaction for the sample. Errors inside it are
          // recorded as problems and the name is not added.
          super.project.transactSampleWithThrowRuntime(
            sample,
            new CleanCallable[Unit] {
              override def cleanCall() {
                try {
                  DefaultDNASampleCreator.storeBamData(sample, bamUri)
                  successfulSamples += sampleName
                } catch {
                  case e: Throwable => addProblem(sampleName, e.getMessage)
                }
              }
            })
        }
      } else {
        // The sample type must match the existing sample's type exactly; otherwise nothing is
        // loaded.
        addProblem(
          sample.name,
          s"Cannot load file because already existing sample is of a different Sample Type, ${sample.sampleType}")
      }
    }
  }

}

object DefaultDNASampleCreator {

  /**
   * Old BAM data is deleted first, then the client URI is mapped to a database URI and saved as
   * the sample's BAM file location.
   */
  def storeBamData(sample: Sample, bamFile: ClientURI) {
    sample.dnaData.deleteBamData
    val dbURI: DbURI = PlatformURIMapper.dbUri(bamFile)

    val bamData = sample.dnaData.bamData
    bamData.fileDbURI = Some(dbURI)
    bamData.saveBamFileURI
  }
}
