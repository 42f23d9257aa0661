/*
 * Compiles a user rule script, prefixed with a generated header, into a NexusProcessor and runs it
 * over copy-number, SNP, sequence-variant and SV events with a DtProcContext built from the
 * constructor's collaborators, returning the resulting DtClassifications. Failures in either phase
 * go to handleExceptionFromDt. Messages that name locations in the compiled processor source have
 * those line numbers shifted back to the user's own script lines and are thrown as an HTML
 * UserInputException. Other failures are wrapped in a CompletionException. setDtScriptName, if
 * called before execute, adds the rule name to such messages.
 */
package bd.nexus.eventautomaticclassification

import bd.nexus.hpo.sap.GeneSapProvider
import bd.dbentities.io.UserInputException
import bd.dnacomputation.score.{EventSapProducer, KbRegionsProducer, OverlappingClassificationProducer}
import bd.nexus.RegionManager
import bd.nexus.eventautomaticclassification.api._
import bd.nexus.eventautomaticclassification.dsl.{CanOnlyCalculateEvidenceScoreForCNEventException, CanOnlyCalculateSimilarCasesForCNEventException}
import bd.nexus.eventautomaticclassification.integration.{DtClassifications, DtProcContext, NexusIntegrationDefaults, NexusProcessor, NexusProcessorCompiler}
import bd.nexus.eventautomaticclassification.processor.ScriptToProcessorSourceClassTransformer
import bd.nexus.hpo.EvidenceScore
import bd.scalalivecompiler.api.ProgressListener
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome}
import legacy.bd.nexus.data.AnnotatedRegions.RegionData
import legacy.bd.util.CompletionException

import scala.collection.JavaConversions._

object AutomaticClassifier {
  /**
   * Marks a source location in compiler or runtime messages; the text after it, up to the next
   * ':', is read as a line number.
   */
  private val SCRIPT_ERROR_LOCATION_PREFIX = "Processor.scala:"
  private val SCRIPT_ERROR_LOCATION_PREFIX_LEN = SCRIPT_ERROR_LOCATION_PREFIX.length
  
    // Turns an EvidenceScore into the region-to-score function the primary constructor takes; the
    // result is always Some.
    def evidenceScoreFunction(evidenceScore: EvidenceScore): Option[ChromosomeRegion => Long] =
    Some {region : ChromosomeRegion => evidenceScore.calculateScore(region)}
}

/**
  * Main class of the project. Instances are used to run an automatic classification
  *
  * @param organism : [[OrganismInfo]]
  * @param scriptSource : the source-script that will be executed
  * @param cnEvents : the list of copy-number events
  * @param snpEvents : the list of snp events
  * @param repeatableCNVs : the regions where CNVs often occur
  * @param allowedClassifications : the set of classifications that can be assigned by the rule. If the rule assigns a classification outside this set,
  *                                 [[scriptSource]] will fail
  * @param progressListener : for extracting information about the progress of the execution
  */
class AutomaticClassifier(organism : OrganismInfo,
                          scriptSource : String,
                          cnEvents: List[CnDtEvent],
                          snpEvents: List[SnpDtEvent],
                          seqVarEvents : List[SeqvarDtEvent],
                          svEvents : List[SvDtEvent],
                          repeatableCNVs : ValuedGenome[RegionData],
                          regionManager: RegionManager,
                          sampleFactorMapProducer: SampleFactorMapProducer,
                          allowedClassifications : Array[String],
                          isPreClassification : Boolean,
                          overlappingClassificationProducer : OverlappingClassificationProducer,
                          kbRegionsProducer: KbRegionsProducer,
                          progressListener: Option[ProgressListener] = None,
                          evidenceScoreFunction: Option[ChromosomeRegion => Long],
                          geneSapProvider : GeneSapProvider,
                          eventSapProducer : EventSapProducer) {

  /**
   * Java-facing constructor: copies each java.util list into a Scala List and wraps evidenceScore
   * as a function. Named arguments are needed after kbRegionsProducer because progressListener is
   * skipped and keeps its default None.
   */
  def this(organism : OrganismInfo,
           scriptSource : String,
           cnEvents: java.util.List[CnDtEvent],
           snpEvents: java.util.List[SnpDtEvent],
           seqVarEvents : java.util.List[SeqvarDtEvent],
           svEvents : java.util.List[SvDtEvent],
           repeatableCNVs : ValuedGenome[RegionData],
           regionManager: RegionManager,
           sampleFactorMapProducer: SampleFactorMapProducer,
           allowedClassifications : Array[String],
           isPreClassification : Boolean,
           overlappingClassificationProducer : OverlappingClassificationProducer,
           kbRegionsProducer: KbRegionsProducer,
           evidenceScore: EvidenceScore,
           geneSapProvider : GeneSapProvider,
           eventSapProducer : EventSapProducer) =
    this(organism, scriptSource,
      collectionAsScalaIterable(cnEvents).toList, collectionAsScalaIterable(snpEvents).toList,
      collectionAsScalaIterable(seqVarEvents).toList, collectionAsScalaIterable(svEvents).toList, repeatableCNVs,
      regionManager, sampleFactorMapProducer, allowedClassifications, isPreClassification, overlappingClassificationProducer, kbRegionsProducer, evidenceScoreFunction = AutomaticClassifier.evidenceScoreFunction(evidenceScore), geneSapProvider = geneSapProvider, eventSapProducer = eventSapProducer)

  /**
   * Only read when an error message is built, where it adds a "Rule:" line; stays None unless
   * setDtScriptName is called.
   */
  private var dtScriptName : Option[String] = None // name of currently executing DT rule (used for error reporting)
  def setDtScriptName(rn: String): Unit = dtScriptName = Some(rn)
  
  /**
   * Supplies the region-list timeout below and the phase messages used in execute.
   */
  private val config = AutomaticClassifierConfig.fromTopKey()
  
  /**
   * The same converter instance is given to both the ACMG classifier and the DtProcContext, so
   * both resolve region-list names the same way.
   */
  private val regionListNameToValuedGenomeConverter : RegionListNameToValuedGenomeConverterImpl =
    new RegionListNameToValuedGenomeConverterImpl(regionManager, organism,
      config.timeoutWhileObtainingValuedGenomeForRegionListInMillis)

  /**
   * Obtained through getSharedInstance with a factory for default integration settings rather than
   * built per classifier.
   */
  private val nexusProcessorCompiler = NexusProcessorCompiler.getSharedInstance(() => NexusIntegrationDefaults())

  private val acmgScoreProducer = new AcmgAutomaticClassifier(organism, regionListNameToValuedGenomeConverter, geneSapProvider)

  /**
   * Prepended to every script in execute; its line count also feeds scriptHeaderLineAdjustment, so
   * both must use this same value.
   */
  private val scriptHeader = ScriptHeaderCreator.createHeader() 
  
  def execute(): DtClassifications = {
    // Any compilation failure is reported with the compilation-phase message.
    val nexusProcessor: NexusProcessor = try {
      val headerAndUserScriptSource = scriptHeader + scriptSource
      nexusProcessorCompiler.compile(headerAndUserScriptSource, progressListener = progressListener)
    } catch {
      case e: Exception => handleExceptionFromDt(e, config.scriptCompilationProblemMessage)
    }

    try {
      // The inner catch rethrows the listed rule-level exceptions as their long-message forms. The
      // outer catch then sends those, and any other Exception from running the events, to
      // handleExceptionFromDt with the execution-phase message.
      try {
        val dtProcContext = new DtProcContext(organism,
          regionListNameToValuedGenomeConverter, repeatableCNVs, sampleFactorMapProducer,
          allowedClassifications, isPreClassification, overlappingClassificationProducer,
          kbRegionsProducer, evidenceScoreFunction, eventSapProducer, acmgScoreProducer)
        nexusProcessor.processEvents(cnEvents, snpEvents, seqVarEvents, svEvents,
          dtProcContext)
      } catch {
        case e: NotAllowedClassificationValueException => throw e.toExceptionWithLongMessage
        case e: CanNotCalculateDGVScoreForSNPEventException => throw e.toExceptionWithLongMessage
        case e: CanOnlyCalculateSimilarCasesForCNEventException => throw e.toExceptionWithLongMessage
        case e: CanOnlyCalculateEvidenceScoreForCNEventException => throw e.toExceptionWithLongMessage
        case e: ChromosomePositionAboveRangeException => throw e.toExceptionWithLongMessage
        case e: ChromosomePositionBelowRangeException => throw e.toExceptionWithLongMessage
      }
    } catch {
      case e: Exception => handleExceptionFromDt(e, config.scriptExecutionProblemMessage)
    }
  }

  /**
    * If the dtException looks like it contains information about the source-code location where the Exception was thrown,
    * formats the message to show the user and wraps int in a [[UserInputException]]. Otherwise wraps is in a [[CompletionException]]
    *
    * @param dtException : Exception thrown during script compilation/execution
    * @param dtPhaseErrMsg : Message describing whether the problem was during compilation or execution.
    * @return Does not return. Always throws an Exception.
    */
  private def handleExceptionFromDt(dtException: Exception, dtPhaseErrMsg: String): Nothing = {
    // toString is used, so the exception class name is part of the searched text.
    val dtExceptionMsg = dtException.toString
    var startOfErrLocSection = dtExceptionMsg.indexOf(AutomaticClassifier.SCRIPT_ERROR_LOCATION_PREFIX)
    // No location marker means the message cannot be mapped to user lines, so the original
    // exception is kept as the cause.
    if (startOfErrLocSection < 0) {
      throw new CompletionException(dtException, dtPhaseErrMsg)
    }

    val formattedMessageToShowUser = new StringBuilder()
    formattedMessageToShowUser.append("<html><body>" + dtPhaseErrMsg + "<br>")
    if (dtScriptName.isDefined) {
      formattedMessageToShowUser.append("Rule: " + dtScriptName.get + "<br>")
    }

    val userScriptLineOffset = calcUserScriptLineOffset()

    while (startOfErrLocSection >= 0) {
      val startOfLineNum = startOfErrLocSection + AutomaticClassifier.SCRIPT_ERROR_LOCATION_PREFIX_LEN
      // Each location is expected as the marker, digits, then ':'.
      val endOfLineNum = dtExceptionMsg.indexOf(":", startOfLineNum)
      val lineNumText = dtExceptionMsg.substring(startOfLineNum, endOfLineNum)
      val origLineNum = Integer.parseInt(lineNumText)
      val userLineNum = origLineNum - userScriptLineOffset

      val startOfRemainingText = endOfLineNum + 1
      // Searching from after the line number finds the next section. A negative result both ends
      // the loop and makes this section run to the end of the message.
      startOfErrLocSection = dtExceptionMsg.indexOf(AutomaticClassifier.SCRIPT_ERROR_LOCATION_PREFIX, startOfRemainingText)

      val remainingTextInSection = {
        if (startOfErrLocSection < 0) {
          dtExceptionMsg.substring(startOfRemainingText)
        }
        else {
          dtExceptionMsg.substring(startOfRemainingText, startOfErrLocSection)
        }
      }
      
      // Escapes angle brackets so compiler text shows literally inside the HTML body, and turns
      // newlines into HTML line breaks.
      val sectionHtml = remainingTextInSection.replace("<", "&lt;").replace(">", "&gt;").replace("\n", """<br>""")

      formattedMessageToShowUser.append(" Line " + userLineNum + ": <pre>" + sectionHtml + "</pre>")
    }

    formattedMessageToShowUser.append("</body></html>")
    // The method never returns normally; every path ends in a throw.
    throw new UserInputException(formattedMessageToShowUser.toString)
  }

  /**
   * Counts the generated lines that precede the user's first script line in the compiled source.
   * For example, 10 newlines before the placeholder and a header adjustment of 3 give 10 + 2 + 3 =
   * 15.
   */
  private def calcUserScriptLineOffset() : Int = {
    //TODO: Better handling if processorClassPattern changed
    val procScript = ScriptToProcessorSourceClassTransformer.processorClassPattern
    val placeholderIndex = procScript.indexOf(ScriptToProcessorSourceClassTransformer.SCRIPT_BODY_PLACEHOLDER)
    // Without a placeholder, reported line numbers are passed through unchanged.
    if (placeholderIndex < 0)
      return 0

    val procScriptBeforePlaceholder = procScript.substring(0, placeholderIndex)
    val nLinesBeforePlaceholder = procScriptBeforePlaceholder.count(_ == '\n')
    nLinesBeforePlaceholder + 2 + scriptHeaderLineAdjustment(procScriptBeforePlaceholder)
  }
  
  /**
   * The processor pattern may contain its own header text ending at the terminator. The real
   * generated header can have a different length, so the line difference between the two is added.
   * For example, 12 newlines in the generated header against 2 in the pattern's header gives +10.
   */
  private def scriptHeaderLineAdjustment(procScriptBeforePlaceholder : String) : Int = {
    val endOfPlaceholderHeader = procScriptBeforePlaceholder.indexOf(ScriptToProcessorSourceClassTransformer.SCRIPT_DYNAMIC_HEADER_TERMINATOR)
    val endOfGeneratedHeader = scriptHeader.indexOf(ScriptToProcessorSourceClassTransformer.SCRIPT_DYNAMIC_HEADER_TERMINATOR)
    if (endOfPlaceholderHeader >= 0 && endOfGeneratedHeader >= 0) {
      val placeholderHeader = procScriptBeforePlaceholder.substring(0, endOfPlaceholderHeader)
      val generatedHeader = scriptHeader.substring(0, endOfGeneratedHeader)
      generatedHeader.count(_ == '\n') - placeholderHeader.count(_ == '\n')
    }
    else
    {
      // If either text lacks the terminator, no header correction is applied.
      0
    }
  }
  
}
