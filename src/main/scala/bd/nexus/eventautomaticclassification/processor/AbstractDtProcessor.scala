/*
 * Runs a compiled rule over each event of a classification run and provides the keywords the rule
 * body calls. processEvents stores the context. Then, for each event in turn, run sets the current
 * event, its kind and its regions, clears the result and calls rule(). The keywords read this
 * shared mutable state, so a processor instance handles one event at a time.
 */
package bd.nexus.eventautomaticclassification.processor

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import bd.nexus.eventautomaticclassification.api._
import bd.nexus.eventautomaticclassification.dsl.{CanOnlyCalculateEvidenceScoreForCNEventException, CanOnlyCalculateSimilarCasesForCNEventException, ClassificationResult}
import bd.nexus.eventautomaticclassification.dsl.impl.keyword.{MultiEventKindType, SeqvarEventKindTypes}
import bd.nexus.eventautomaticclassification.dsl.spec.EventKindType
import bd.nexus.eventautomaticclassification.integration.{DtClassifications, DtProcContext, NexusProcessor}
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.{ValuedRegionList, ValuedRegionLists}

/**
 * The base of the compiled rule class. The rule body runs once per event; the keywords below read
 * the current event and the context, and the last CLASSIFY of a run is the event's result.
 */
abstract class AbstractDtProcessor extends NexusProcessor {
  /**
   * Supplied by the generated Processor class, which builds it lazily from its script header.
   */
  protected def seqvarKinds: SeqvarEventKindTypes

  protected def rule(): Unit

  private var context: DtProcContext = _
  private var event: Product = _
  private var kind: EventKindType = _
  private var regions: Seq[ChromosomeRegion] = _
  /**
   * Stays NONE when the rule never calls CLASSIFY. It is reset before each event, so a result
   * cannot carry over to the next event.
   */
  private var result = ClassificationResult.NONE

  final def processEvents(cnEvents: List[CnDtEvent], snpEvents: List[SnpDtEvent], seqVarEvents: List[SeqvarDtEvent],
                          svEvents: List[SvDtEvent], context: DtProcContext): DtClassifications = {
    this.context = context
    // Builds the result list for CN or SNP calls: each call's region carries its result, and the
    // call value picks its kind.
    def calls[E <: Product](events: List[E], vr: E => ValuedRegion[Integer], kind: Int => EventKindType) = {
      val builder = ValuedRegionLists.create[ClassificationResult](context.organism)
      for (e <- Option(events).getOrElse(Nil))
        builder.add(ValuedRegions.create(vr(e).getRegion, run(e, kind(vr(e).getValue), Seq(vr(e).getRegion))))
      builder.extract()
    }
    // Seqvar results keep event order, and SV results are paired with the event's uid. An SV is
    // run with all its regions; every other event has only its call region.
    DtClassifications(
      calls[CnDtEvent](cnEvents, _.callVr, MultiEventKindType.forCnValue),
      calls[SnpDtEvent](snpEvents, _.callVr, MultiEventKindType.forSnpValue),
      Option(seqVarEvents).getOrElse(Nil).map(e => run(e, seqvarKinds.forValue(e.callVr.getValue), Seq(e.callVr.getRegion))),
      Option(svEvents).getOrElse(Nil).map(e => e.uid -> run(e, MultiEventKindType.forSvTypeName(e.svTypeName), e.regions.toSeq)))
  }

  /** Rule faults pass as they are; other failures in the script get its line, as "Processor.scala:<line>: ". */
  private def run(event: Product, kind: EventKindType, regions: Seq[ChromosomeRegion]): ClassificationResult = {
    this.event = event
    this.kind = kind
    this.regions = regions
    result = ClassificationResult.NONE
    // The innermost Processor.scala frame on the stack names the script line. An error with no
    // such frame is rethrown unwrapped, and fatal errors are not caught.
    try rule() catch {
      case e: DtRuleException => throw e
      case NonFatal(e) => e.getStackTrace.find(_.getFileName == "Processor.scala") match {
        case Some(frame) => throw new DtScriptRuntimeException(s"Processor.scala:${frame.getLineNumber}: $e", e)
        case None => throw e
      }
    }
    result
  }

  /**
   * Only the first region. Every keyword that uses it handles SVs separately, so here it is the
   * event's single call region.
   */
  private def region = regions.head

  private def eventClass = event.productPrefix.stripSuffix("DtEvent")

  protected def EVENT_TYPE: EventKindType = kind

  /** Bases; for an SV its own length. */
  protected def LENGTH: Long = event match {
    case sv: SvDtEvent => sv.length
    case _ => region.length
  }

  protected def CLASSIFY(classification: String, description: String = ""): Unit = {
    // Checked before storing, so a disallowed value keeps the previous result and aborts the rule
    // with the fault.
    if (!context.allowedClassifications.contains(classification))
      throw new NotAllowedClassificationValueException(classification, context.allowedClassifications)
    result = ClassificationResult(classification, description)
  }

  /** The sample factor, "" when the sample lacks it. */
  protected def FACTOR(name: String): String =
    Option(context.sampleFactorMapProducer.getFactorMap.get(name)).getOrElse("")

  /** Percent of the event covered by repeatable CNVs. */
  protected def DGV_SCORE: Double = event match {
    case _: SnpDtEvent => throw new CanNotCalculateDGVScoreForSNPEventException
    case _ => percentCovered(context.repeatableCNVs)
  }

  protected def EVIDENCE_SCORE: Long = event match {
    // Without an evidence score function, a CN event scores 0.
    case _: CnDtEvent => context.evidenceScoreFunction.map(_(region)).getOrElse(0L)
    case _ => throw new CanOnlyCalculateEvidenceScoreForCNEventException(eventClass)
  }

  /** Other samples with an overlapping CN call of this classification. */
  protected def SIMILAR_CASES(classification: String, sampleTypes: Array[String] = Array(), includeDup: Boolean = false,
                              earliestDate: String = ""): Int = event match {
    case _: CnDtEvent =>
      val producer = context.overlappingClassificationProducer
      // Counts the keys of the overlapping map, leaving out the current sample's own name.
      producer.getOverlapping(classification, "CN", sampleTypes, includeDup, earliestDate, region.chromName,
        region.start, region.end).keys.count(_ != producer.getSampleName)
    case _ => throw new CanOnlyCalculateSimilarCasesForCNEventException(eventClass)
  }

  protected def SAP_SCORE: Double = event match {
    case CnDtEvent(vr) => context.eventSapProducer.getCnSapScore(vr)
    case SnpDtEvent(vr) => context.eventSapProducer.getSnpSapScore(vr)
    case e: SeqvarDtEvent => context.eventSapProducer.getSeqVarSapScore(e.affectedGenes)
    case e: SvDtEvent => context.eventSapProducer.getSvSapScore(e.regions)
  }

  /** The ACMG CNV score of a CN call; NaN for other events. */
  protected def ACMG_SCORE: Double = event match {
    case CnDtEvent(vr) => context.acmgScoreProducer.getCnvAcmgScore(vr.getValue, region)
    case _ => Double.NaN
  }

  /** The classifications of the knowledge-base regions that overlap the event. */
  protected def KB_CLASSIFICATIONS: Seq[String] =
    regions.flatMap(r => context.kbRegionsProducer.kbRegions.getOverlapping(r).asScala.map(_.getValue)).distinct

  /** True when the region list covers at least minPercent (and some) of the event. */
  protected def OVERLAPS(regionList: String, minPercent: Double = 0): Boolean = {
    // convert throws when no list has that name. With the default minPercent of 0, any coverage
    // above zero is enough; for example, 30 percent coverage passes a minPercent of 25 but not one
    // of 50.
    val percent = percentCovered(context.regionListNameToValuedGenomeConverter.convert(regionList))
    percent > 0 && percent >= minPercent
  }

  protected def IN_REGION(chromosome: String, start: Long, end: Long): Boolean = {
    val chrom = context.organism.getChromosome(chromosome)
    if (start < chrom.minStart) throw new ChromosomePositionBelowRangeException(chromosome, start, chrom.minStart)
    if (end > chrom.maxEnd) throw new ChromosomePositionAboveRangeException(chromosome, end, chrom.maxEnd)
    // True when any event region overlaps the given range, so for an SV a hit on any of its
    // regions counts.
    regions.exists(_.overlaps(ChromosomeRegion.create(context.organism, chromosome, start, end)))
  }

  /**
   * Covered bases over total bases, summed across all of the event's regions, as a percent.
   * Overlapping genome regions are merged, so no base is counted twice.
   */
  private def percentCovered(genome: ValuedGenome[_]): Double = {
    val (covered, total) = regions.map { r =>
      // Each overlap is clipped to the event region, and the pieces are sorted by start, then by
      // end.
      val spans = genome.getOverlapping(r).asScala.map(v => (math.max(v.start, r.start), math.min(v.end, r.end))).toSeq.sorted
      var next = r.start.toLong
      var sum = 0L
      // In this sweep, next is the first base not yet counted, so a piece wholly behind it is
      // skipped and a partial one adds only its new bases. For example, region 1-100 with pieces
      // (10,30) and (20,50): the first adds 21 and sets next to 31, the second adds 31-50, which
      // is 20, giving 41.
      for ((s, e) <- spans if e >= next) {
        sum += e - math.max(s, next) + 1
        next = e + 1L
      }
      (sum, r.length.toLong)
    }.foldLeft((0L, 0L)) { case ((c, t), (c1, t1)) => (c + c1, t + t1) }
    // An event of zero total length gives 0 instead of dividing by zero.
    if (total == 0) 0 else 100.0 * covered / total
  }
}

class DtScriptRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause)
