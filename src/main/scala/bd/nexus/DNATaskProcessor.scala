/*
 * Starts and runs one processing server on this host: it refuses to start if another instance
 * holds the lock on the "running" file or an "installing" marker exists, then parses the command
 * line, sets up logging and any configured Nirvana commands. It logs in to the server, retrying
 * each minute, checks the server's build and starts the processed-sample ping-back. It then loads
 * HPO data and hands the task queue to a DNATaskProcessor. The exit status is 0 on a normal
 * return, 1 on failure, 2 if already running and 3 if installing.
 */
package bd.nexus

import bd.common.BdRemoteLogManager
import bd.common.util.BdExecutorUtils
import bd.dataaccess.FileLock
import bd.dataaccess.http.{HttpClient, TaskQueueClient}
import bd.dbentities.EventConstants
import bd.dbentities.SeqVarConstants
import bd.dbentities.io.FailedHttpConnection
import bd.domainentities.core.NexusUser
import bd.dbentities.core.{ResourceStore, Task}
import bd.nexus.hpo.{HPOAccessor, HPOAccessorImpl, HPOResources}

import java.io.{File, IOException, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.util.concurrent.{Callable, Future}
import java.util.logging.{Level, Logger}
import DNATaskProcessor._
import bd.nexus.io.vcf.NirvanaCommandProvider

import java.lang.management.ManagementFactory
import java.util.zip.GZIPInputStream
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Task processor that builds one DNAProcessRunner per task; all runners share the single HPO
 * accessor loaded in processTasks.
 */
class DNATaskProcessor(user: NexusUser, queueClient: TaskQueueClient,
                       accessor: HPOAccessor)
  extends TaskProcessor(user, queueClient) {

  logger.log(Level.INFO, "proc started")

  /**
   * Stops when ProcStopRequest reports a request; main clears any earlier request at startup so it
   * cannot end a new run at once.
   */
  override def stopped: Boolean = ProcStopRequest.stopRequestExists()

  def runner(task: Task): DNAProcessRunner = {
    new DNAProcessRunner(user, task, accessor)
  }
}

object DNATaskProcessor {
  val RUNNING_MSG: String = "An instance of processing server is already running on this host. "

  val INSTALLING_MSG: String = "Processing server is being installed on this host. "

  val PRODUCT_CODE: String = "NxC"

  val HUMAN: String = "Human"

  /**
   * Compared with the build the server reports: a server reporting 22 throws
   * IncompatibleServerVersionException, which main logs before exiting with 1.
   */
  val MIN_SERVER_VERSION: Int = 23

  val RUNNING_EXIT_CODE: Int = 2
  val INSTALLING_EXIT_CODE: Int = 3

  /**
   * The lock and install checks come first, so a second instance exits with 2 or 3 before parsing
   * arguments or opening log files.
   */
  def main(args: Array[String]): Unit = {
    testAlreadyRuns()
    testInstalling()

    val commandLineParser = new ProcessingCommandLineParser()
    val parsedArguments = commandLineParser.parse(args)

    // parse yields an empty Option for bad options; the process prints the help and exits with -1
    // rather than continuing.
    if(parsedArguments.isEmpty) {
      System.err.println("Bad command line option")
      commandLineParser.printCommandLineHelp(System.err)
      System.err.println("Unable to continue")
      System.exit(-1)
    }
    val commandLineOptions = parsedArguments.get

    val logfile = commandLineOptions.logFile
    val connSettings = ConnectionSettings.load(commandLineOptions)

    ProcStopRequest.removeStopRequest()

    System.err.println(s"Starting at $connSettings")
    System.err.println(ManagementFactory.getRuntimeMXBean.getName)

    // File logging is set up only when the locallogger system property is absent, keeping any
    // level already set on the "bd" logger or INFO if none.
    if (System.getProperty("locallogger") == null) {
      val level = Option(Logger.getLogger("bd").getLevel)
      BdRemoteLogManager.startFileLogger(logfile)
      BdRemoteLogManager.setLevel(level.getOrElse(Level.INFO).getName)
    }

    //Overwrite the Nirvana commands with those from the config file
    if (configExists()) {
      val properties = ProcessingConfigLoader.loadProperties()
      NirvanaCommandProvider.getInstance.setCommands(properties)
    }

    val traySupport = new ProcessingSystemTraySupport()

    // Stays 1 unless setupAndProcessTasks returns normally; the finally block stops the tray and
    // logs shutdown before System.exit is reached.
    var exitCode = 1
    try {
      setupAndProcessTasks(connSettings)
      exitCode = 0
    } catch {
      case e: IncompatibleServerVersionException =>
        logger.info(s"You seem to be using a new Processing unit against an older server." +
          s" Current Server version: ${e.serverVersion}," +
          s" required minimum Server version: $MIN_SERVER_VERSION." +
          s" Please upgrade your server.")
        exitCode = 1
      case e: Exception =>
        logger.log(Level.SEVERE, s"${e.getClass.getName} =>", e)
        exitCode = 1
      case e: Error =>
        logger.log(Level.SEVERE, "Error =>", e)
        exitCode = 1
    } finally {
      traySupport.stop()
      logger.log(Level.INFO, "Shutdown")
    }

    System.exit(exitCode)
  }

  /**
   * The ping-back starts only after login and the version check succeed, and the finally block
   * stops it on every path, including a version failure.
   */
  def setupAndProcessTasks(connSettings: ConnectionSettings): Unit = {
    val pingBack = new PingProcessedSampleCount
    try {
      attemptServerConnection(connSettings) match {
        case Some(httpClient) =>
          checkServerVersionOrThrow(httpClient)

          val serialNumber = NexusUser.user.queryClient.querySerialNumber
          BdRemoteLogManager.setSerialId(serialNumber)
          pingBack.start(NexusUser.user, PRODUCT_CODE, serialNumber, buildVersion)
          processTasks(httpClient)
        case None =>
          logger.info("Shutdown before initial connection to Server")
      }
    } finally {
      pingBack.stop()
    }
  }

  /**
   * The sequence-variant event types and consequences are set before the processor exists; go then
   * runs the task loop on this thread.
   */
  def processTasks(httpClient: HttpClient): Unit = {
    SeqVarConstants.setSeqVarEvents(EventConstants.getSeqVarEventTypes(NexusUser.user.resourceStore))
    SeqVarConstants.setSeqVarConsequences(EventConstants.getSeqVarConsequences(NexusUser.user.resourceStore))
    val hpoAccessor = loadHPOData(NexusUser.user.resourceStore)
    val taskProcessor =
      new DNATaskProcessor(NexusUser.user,
        new TaskQueueClient(httpClient, Task.PROCESS_CN_SAMPLES), hpoAccessor)
    taskProcessor.go()
  }

  case class IncompatibleServerVersionException(serverVersion: Int) extends Exception

  @throws[IncompatibleServerVersionException]
  private def checkServerVersionOrThrow(client: HttpClient): Unit = {
    val serverVersion = NexusUser.user.queryClient.queryRequiredServerBuild
    if (serverVersion < MIN_SERVER_VERSION) {
      throw IncompatibleServerVersionException(serverVersion)
    }
  }

  private def configExists()  = {
    val configFile = new File(ProcessingConfigLoader.PATH_TO_CONFIG)
    configFile.exists()
  }

  /**
   * The lock on "running" in the working directory is held for the life of the process; a shutdown
   * hook releases it and deletes the file. An IOException while locking is treated the same as
   * another running instance.
   */
  private def testAlreadyRuns(): Unit = {
    val runFile = new File("running")
    try {
      val lock = new FileLock(runFile)
      if (lock.tryLock()) {
        //Release the lock and delete the run file on shutdown
        sys.addShutdownHook(removeLockFile(lock, runFile))
      }
      else{
        System.err.println(RUNNING_MSG)
        System.exit(RUNNING_EXIT_CODE)
      }
    } catch {
      case e: IOException =>
        System.err.println(RUNNING_MSG + e.getMessage)
        System.exit(RUNNING_EXIT_CODE)
    }
  }

  /**
   * Only the existence of the "installing" file is checked, not its contents.
   */
  private def testInstalling(): Unit = {
    val installFile = new File("installing")
    if (installFile.exists()) {
      System.err.println(INSTALLING_MSG)
      System.exit(INSTALLING_EXIT_CODE)
    }
  }

  /**
   * Only IOException is caught, so a failed release is reported on stderr without stopping the
   * rest of the shutdown.
   */
  private def removeLockFile(lock: FileLock, runFile: File): Unit = try {
    lock.destroy()
    runFile.delete()
  } catch {
    case e: IOException =>
      System.err.println("Unable to delete running: " + e.getMessage)
  }

  /**
   * Loops until login succeeds or a "stopReq" file exists. Each FailedHttpConnection is logged and
   * followed by a 60000 ms sleep, so two failures then a success take about two minutes. The stop
   * file is checked only between attempts, and other exceptions propagate to main.
   */
  private def attemptServerConnection(connSettings: ConnectionSettings): Option[HttpClient] = {
    var success = false
    var attempt = 0
    // The agent string becomes "Processing/" followed by buildVersion.
    NexusUser.setBDAgent("Processing/" + buildVersion)
    while (!success && !stopRequestFile.exists) {
      try {
        NexusUser.login(connSettings.protocol,
          connSettings.host, connSettings.port, connSettings.userName, connSettings.password)
        success = true
      } catch {
        case _: FailedHttpConnection =>
          attempt += 1
          DNATaskProcessor.logger.log(Level.INFO,
            s"Failed attempt $attempt to connect $connSettings")
          Thread.sleep(60000)
      }
    }
    if (success) {
      Some(NexusUser.client)
    } else {
      None
    }
  }

  /**
   * A def, so the logger for the package name is looked up on each use.
   */
  private def logger = Logger.getLogger(this.getClass.getPackage.getName)

  def stopRequestFile = new File("stopReq")

  /**
   * Prefixes the build version from NxClinicalAppInfo with "7.2 build ".
   */
  def buildVersion: String = {
    val implVersion = NxClinicalAppInfo.getInstance.buildVersion
    "7.2 build " + implVersion
  }

  /**
    * Loads the HPO data, retrieving the files asynchronously.
    *
    * @return the loaded HPO accessor.
    */
  def loadHPOData(resourceStore: ResourceStore): HPOAccessor = {
    // The genes-to-phenotype file is required; without it an IOException ends startup.
    if (HPOResources.genesToPhenoTypeFileExists(resourceStore, HUMAN)) {
      // The gene-phenotype download is submitted first, so it runs alongside the HPO file download
      // that follows.
      val g2pStreamFut = startCreatingGenePhenStream(resourceStore)
      val acc = new HPOAccessorImpl
      // JSON is used when present; the OWL file is the fallback.
      if (HPOResources.hpoJsonFileExists(resourceStore, HUMAN)) {
        //If json exists we parse that
        val hpoReader = BdExecutorUtils.get(startCreatingHpoJsonReader(resourceStore))
        try {
          val g2pStream = BdExecutorUtils.get(g2pStreamFut)
          try acc.loadHpJsonBlocking(g2pStream, hpoReader) finally g2pStream.close()
        } finally hpoReader.close()
      } else {
        val hpoStream = BdExecutorUtils.get(startCreatingHpoOwlStream(resourceStore))
        try {
          val g2pStream = BdExecutorUtils.get(g2pStreamFut)
          try acc.loadHpOwlBlocking(g2pStream, hpoStream) finally g2pStream.close()
        } finally hpoStream.close()
      }
      acc
    } else {
      throw new IOException(s"Failed to located organism $HUMAN on the Server.")
    }
  }

  /**
   * Each start method submits a Callable to the shared thread pool and returns its Future at once;
   * loadHPOData collects the result through BdExecutorUtils.get.
   */
  private def startCreatingGenePhenStream(resourceStore: ResourceStore) : Future[InputStream] = {
    BdExecutorUtils.threadPool.submit(new Callable[InputStream]() {
      @throws[IOException]
      def call: InputStream = {
        HPOResources.retrieveGenesToPhenotypeFile(resourceStore, HUMAN)
      }
    })
  }

  private def startCreatingHpoJsonReader(resourceStore: ResourceStore) : Future[InputStreamReader] = {
    BdExecutorUtils.threadPool.submit(new Callable[InputStreamReader]() {
      @throws[IOException]
      def call: InputStreamReader = {
        val inputStream = HPOResources.retrieveHPOJson(resourceStore, HUMAN)
        // The JSON resource is read as gzip-compressed and decoded as UTF-8.
        new InputStreamReader(new GZIPInputStream(inputStream), StandardCharsets.UTF_8)
      }
    })
  }

  private def startCreatingHpoOwlStream(resourceStore: ResourceStore) : Future[InputStream] = {
    BdExecutorUtils.threadPool.submit(new Callable[InputStream]() {
      @throws[IOException]
      def call: InputStream = {
        HPOResources.retrieveHPOOWLFile(resourceStore, HUMAN)
      }
    })
  }
}
