/*
 * Runs a DNA processing task over the samples named in the task parameters, reporting percentage
 * progress after each one. processTask resolves the project, then stageAndProcess handles one
 * sample inside a project transaction: it checks the once-processed flag and licensing quota,
 * calls processSample, records usage and writes error status attributes on failure. processSample
 * builds a DNASampleProcessor for the sample type's organism and either recalculates BAM read
 * depth or runs full processing, setting the global ChromosomeRegion organism only for that call.
 */
package bd.nexus

import java.util.logging.Level;
import java.util.logging.Logger;

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.AWSStaticCredentialsProvider

import bd.common.util.CleanCallable
import bd.domainentities.core._
import bd.dbentities.core.{LPath, Task}
import bd.domainentities.core.SimpleOrganismInfo
import bd.nexus.hpo._
import bd.nexus.platform.NgsDataProvider
import bd.nexus.platform.StaticNgsDataProvider
import bd.nexus.platform.S3CapableNgsDataProvider

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.OrganismInfo

class DNAProcessRunner(val user: NexusUser, private[this] val task: Task, 
    private[this] val accessor: HPOAccessor) extends ProcessRunner(task) {

  override def processTask() {
    try {
      logger.log(Level.INFO, "Processing task: " + task.taskName)
      // An owner of "system", in any case, maps to the system project; any other owner gets a
      // project in a user sub data store under their name.
      val project = if (task.projectOwner.equalsIgnoreCase("system")) NexusUser.user.systemProject
      else new Project(task.dataStore.subDataStore(LPath("user", task.projectOwner)), task.project)

      // The samples parameter may be a sequence or a single name; a missing key or any other value
      // yields no samples, so the loop does nothing.
      val samples = task.parameters.get("samples") match {
        case Some(x:Seq[String]) => x.toArray
        case Some(x:String) => Array(x)
        case _ => Array.empty[String]
      }
      var currentCount = 0
      samples.foreach{ s =>
        stageAndProcess(s, project)
        currentCount += 1
        // Integer division: with 3 samples progress goes 33, 66, 100.
        task.updateProgress(currentCount * 100 / samples.length)
      }
    } catch {
      // A throwable escaping a sample stops the loop for the remaining samples and is only logged;
      // finished is set either way.
      case t:Throwable => logger.log(Level.SEVERE, "processTask", t)
    } finally {finished = true}
  }

  def logger = Logger.getLogger(getClass.getPackage.getName)

  def stageAndProcess(sampleName: String, project: Project) = {

    // Status and message are written together with the end time and timestamp, so every outcome
    // recorded here marks processing as ended.
    def updateDNAAttributes(sample:Sample, status:String, statusMsg:String){
      sample.dnaData.updateAttributes(Map(
        DNASampleData.STATUS -> status,
        DNASampleData.STATUS_MSG -> statusMsg,
        DNASampleData.PROC_END_TIME -> sample.serverDateString,
        DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString
      ))
    }

    def setError(sample: Sample, errString: String) = {
      updateDNAAttributes(sample, DNASampleData.ERROR, errString)
    }

    def doProcess(sample: Sample, onceProcessed: Boolean) = {
      var sampleType = new SampleType(user.systemStore.systemData, sample.sampleType)
      var sampleClass = user.usage.correctedSampleClass(sampleType.getSampleClass)

      val startedAt = System.currentTimeMillis

      // Already processed samples and duplicates bypass the licence quota; only other samples
      // consult isProcessingAllowed.
      if (onceProcessed || sample.isDuplicate  || user.usage.isProcessingAllowed(sampleClass)) {
        val success = processSample(sample)
        if (success) {
          user.usage.recordSampleProcessing(sample.name, sampleClass, task.taskOwner, 
            System.currentTimeMillis - startedAt,
            !onceProcessed, sample.isDuplicate)
          // Setting this flag after a successful first run lets later runs skip the quota check
          // and permits read-depth recalculation.
          if (!onceProcessed) sample.dnaData.setAttribute(DNASampleData.ONCE_PROCESSED, DNASampleData.YES)
        }
      }
      else {
        setError(sample, "The licensed processing limit for type " + sampleClass + " exceeded");
      }
    }

    try {
      val sampleOption = project.existingSample(sampleName)
      if (sampleOption.nonEmpty) {
        val sample = sampleOption.get
        logger.info("Processing sample " + sample.name)

        // Errors inside the transaction are caught and written to the sample as an error status
        // rather than escaping.
        project.transactSampleWithThrowRuntime(sample, new CleanCallable[Unit](){
          override def cleanCall()={          
            try {
              val onceProcessed = DNASampleData.YES == 
                sample.dnaData.getAttributeVal(DNASampleData.ONCE_PROCESSED, "N")
              // Read-depth recalculation is refused for samples never processed; a missing
              // attribute defaults to "N" and counts as not processed.
              if ((task.action == Task.CALCULATE_READ_DEPTH)
                && !onceProcessed) {
                setError(sample, "BAM read depth are recalculated only for processed sample")
              } else {
                doProcess(sample, onceProcessed)
              }
            } catch {
              case t: Throwable => {
                logger.log(Level.SEVERE, "Sample " + sampleName + " failed", t)
                setError(sample, t.getMessage)
              }
            }
          }
        })
        logger.info(sample.name + " done")
      }
    } catch {
      // Runtime exceptions are logged and other exceptions only printed; either way processTask
      // moves on to the next sample.
      case re: RuntimeException => logger.log(Level.SEVERE, "Sample " + sampleName + " failed", re)
      case e: Exception => e.printStackTrace();
    }
  }

  private def loadNgsDataProvider():NgsDataProvider = {
    // When the query client returns S3 credentials, a provider able to read S3 is built from that
    // key pair; otherwise the static provider is used.
    NexusUser.user.queryClient.queryS3Credentials match{
      case Some(s3Credentials) => {
        new S3CapableNgsDataProvider(
          new AWSStaticCredentialsProvider(
            new BasicAWSCredentials(s3Credentials.id, s3Credentials.key)
          )
        )
      }
      case None => {
        StaticNgsDataProvider
      }
    }
  }
  
  private def processSample(sample: Sample):Boolean = {
    val sampleTypeName = sample.sampleType
    // An empty sample type sets ERROR status with no message and returns false, so doProcess
    // records no usage.
    if ("" == sampleTypeName) {
      sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR))
      logger.log(Level.INFO, "Sample " + sample.name + " Missing sample type")
      return false
    }

    val sampleType = new SampleType(user.systemStore.systemData, sampleTypeName)

    val organism = SimpleOrganismInfo.getOrganismInfo(sampleType.getOrganism, 
      sampleType.getBuild, sampleType.getIncludeChrM)
    val ngsDataProvider = loadNgsDataProvider
    // ChromosomeRegion holds the organism globally; the finally block resets it to null whether
    // processing succeeds or throws.
    ChromosomeRegion.setOrganism(organism)
    ChromosomeRegion.disableThreadDump(true)
    try {
      val sampleProcessor = new DNASampleProcessor(sample, organism, sampleType, 
          user.queryClient, user.resourceStore, user.systemStore.systemData, 
          accessor, ngsDataProvider, user.remoteKb)

      var success = false
      // The read-depth task counts as success whenever calculateBamDepth returns, and marks the
      // sample PROCESSED directly.
      if (task.action == Task.CALCULATE_READ_DEPTH) {
        logger.info("Performing read depth task for sample " + sample.name)
        sampleProcessor.calculateBamDepth
        sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.PROCESSED))
        success = true
      } else {
        success = sampleProcessor.processSingleSample
        logger.log(Level.INFO, "Sample " + sample.name + " finished")
      }
      return success
    } finally {
      ChromosomeRegion.setOrganism(null)
    }
  }
  
}
