package bd.domainentities.core

import java.io.File

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.primitive.{DoubleFormat, FloatFormat, Format, IntFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl, Tuple}
import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, IData, LPath}
import bd.nexus.resource.NexusResources
import legacy.bd.nexus.io.indexed.GenomeIO

/**
 * The DNA part of a sample, kept under its dna key on the host: the attributes of that key, raw
 * files under one key per role (role/fileName), blobs and tables under their own names, and the
 * seqvar, sv, bam and hrd parts under keys of those names.
 */
class DNASampleData(val dataStore: DataStore) {
  import DNASampleData._

  lazy val bamData: BamData = new BamData(dataStore)
  lazy val seqvarData: SeqVarData = new SeqVarData(dataStore)
  lazy val svData: SvData = new SvData(dataStore)
  lazy val hrdData: HrdData = new HrdData(dataStore)

  /** Values are stored as text; a null value removes the attribute. */
  def updateAttributes(attrs: Map[String, Any]): Unit =
    dataStore.updateAttributes(LPath(), attrs.map { case (k, v) => k -> (if (v == null) null else v.toString) })

  def setAttribute(key: String, value: String): Unit = updateAttributes(Map(key -> value))

  /** "" when the attribute is not set. */
  def getAttributeVal(key: String): String = getAttributeVal(key, "")

  def getAttributeVal(key: String, default: String): String = dataStore.attributes(LPath()).getOrElse(key, default)

  def getAttributeValue(key: String): String = getAttributeVal(key)

  def serverDateString: String = Sample.dateString

  def serverTimeStamp: Long = System.currentTimeMillis

  // -- raw files

  def storeFile(file: File, notifier: Double => Unit): Unit = storeFile(file, DNAFileType.File.toString, notifier)

  def storeFile(file: File, role: String, notifier: Double => Unit): Unit = {
    dataStore.putFile(LPath(role, file.getName), file)
    notifier(1.0)
  }

  /** The raw files of every role, by role and then name. */
  def listFilenames(): Array[String] = DNAFileType.values.toArray.flatMap(r => listFileNames(r.toString))

  def listFileNames(role: String): Seq[String] = dataStore.subDataStore(LPath(role)).keys("")

  def streamFile(name: String): Outputable =
    DNAFileType.values.iterator.map(r => dataStore.stream(LPath(r.toString, name))).collectFirst { case Some(o) => o }
      .getOrElse(throw new IllegalArgumentException("No file " + name))

  def removeFile(name: String): Unit = DNAFileType.values.foreach(r => dataStore.delete(LPath(r.toString, name)))

  def fileCount(ext: String): Int = listFilenames().count(_.endsWith(ext))

  def getFileNameWithExtension(ext: String): Option[String] = listFilenames().find(_.endsWith(ext))

  def setSourceFileNames(names: Array[String]): Unit = setAttribute(SOURCE_FILES, IData.toIData(names).toString)

  def stream(key: String): Option[Outputable] = dataStore.stream(LPath(key))

  def storeFileProcessingSettings(file: File): Unit = dataStore.putFile(LPath(FILE_PROCESSING_SETTINGS), file)

  // -- probes (.ivg), IData and tables

  def storeProbes(key: String, ivgFile: File): Unit = dataStore.putFile(LPath(key), ivgFile)

  /**
   * The probes stored under key, chromosome indexes named by chrName; empty when there are none.
   */
  def allProbes(key: String, chrName: Int => String): GenomeData = {
    val builder = new GenomeDataBuilder(doubleHeader)
    dataStore.stream(LPath(key)).foreach { o =>
      try GenomeIO.read(o.toStreamable().inputStream(), (chrom, start, end, value, _) => builder.add(chrName(chrom), Tuple(start, end, value)))
      finally o.release()
    }
    builder.extractUnsorted()
  }

  def storeIData(key: String, data: IData): Unit = dataStore.put(LPath(key), data.toString.getBytes("UTF-8"))

  def retrieveIData(key: String): IData =
    IData.fromJson(new String(StoredTables.bytes(dataStore.stream(LPath(key)).getOrElse(throw new NoSuchElementException(key))), "UTF-8"))

  /** Stores the calls and returns them, as they are classified next. */
  def storeCalls(calls: GenomeData, autosomeSize: Long): GenomeData = {
    storeTable(CALLS, calls)
    calls
  }

  /** Stores the SNP calls and returns them; the CN calls they were made against are not stored here. */
  def storeSNPCalls(snpCalls: GenomeData, cnCalls: GenomeData, autosomeSize: Long): GenomeData = {
    storeTable(SNP_CALLS, snpCalls)
    snpCalls
  }

  def calls: Option[GenomeData] = table(CALLS)

  def snpCall: Option[GenomeData] = table(SNP_CALLS)

  def storeSegments(gd: GenomeData): Unit = storeTable("SEGMENTS", gd)
  def storeSNPSegments(gd: GenomeData): Unit = storeTable("SNP_SEGMENTS", gd)
  def storeCnConfidenceScores(gd: GenomeData): Unit = storeTable("CN_CONFIDENCE_SCORES", gd)
  def storeAberrantCnFractions(gd: GenomeData): Unit = storeTable("ABERRANT_CN_FRACTIONS", gd)
  def storeAberrantSnpFractions(gd: GenomeData): Unit = storeTable("ABERRANT_SNP_FRACTIONS", gd)
  def storeCnMosaics(gd: GenomeData): Unit = storeTable("CN_MOSAICS", gd)
  def storeSnpMosaics(gd: GenomeData): Unit = storeTable("SNP_MOSAICS", gd)
  def storeCNClassifications(gd: GenomeData): Unit = storeTable("CN_CLASSIFICATIONS", gd)
  def storeCNPreclassifications(gd: GenomeData): Unit = storeTable("CN_PRECLASSIFICATIONS", gd)
  def storeSNPClassifications(gd: GenomeData): Unit = storeTable("SNP_CLASSIFICATIONS", gd)
  def storeSNPPreclassifications(gd: GenomeData): Unit = storeTable("SNP_PRECLASSIFICATIONS", gd)
  def storeFilterTags(gd: GenomeData): Unit = storeTable("FILTER_TAGS", gd)

  def storeAneusomyCalls(calls: AneusomyCalls): Unit = storeIData(ANEUSOMY_CALLS, IData.toIData(calls.toNatural))

  /** The map goes into the attribute key as JSON text. */
  def storeClassificationsSummaryMap(key: String, summary: Map[String, Int]): Unit =
    setAttribute(key, IData.toIData(summary).toString)

  /** The tables stored under key, None when there are none. */
  private[core] def table(key: String): Option[GenomeData] = dataStore.stream(LPath(key)).map(o => StoredTables.readGenomeData(StoredTables.bytes(o)))

  private def storeTable(key: String, gd: GenomeData): Unit = dataStore.put(LPath(key), StoredTables.write(gd))

  // -- workflow and state

  def setArrayDecisionTreeName(name: String): Unit = setAttribute(ARRAY_DT_NAME, name)

  def setWorkflowStage(stage: String): Unit = setAttribute(WF_STAGE, stage)

  /** Comma-separated regions set by the user; "" when there are none. */
  def getDiploidRegions(): String = getAttributeVal(DIPLOID_REGIONS)

  /** The platform's directory in the resource store. */
  def getPathToPlatform: String =
    NexusResources.pathToPlatform(getAttributeVal(ORG), getAttributeVal(BUILD), getAttributeVal(MANUFACTURER),
      getAttributeVal(PLATFORM))

  def markCreationCompleted(): Unit =
    updateAttributes(Map(STATUS -> CREATED, CREATION_END_DATE -> serverDateString, CREATION_END_TIMESTAMP -> serverTimeStamp))

  /** Submitted for processing and not yet processed. */
  def isPending: Boolean = getAttributeVal(STATUS) == PENDING

  def hasArrayData: Boolean = getAttributeVal(DATATYPE).nonEmpty

  def shouldProcessArrayProbes: Boolean =
    (listFilenames().nonEmpty || bamData.fileDbURI.isDefined) && dataStore.exists(LPath(FILE_PROCESSING_SETTINGS))

  def shouldAnalyzeArrayData: Boolean = hasArrayData

  def shouldProcessSeqVarData: Boolean = seqvarData.exists

  def shouldProcessSvData: Boolean = svData.exists

  /** Whether the stored calls were classified (by a rule or as a summary), or there are none. */
  def isArrayDTValidState: Boolean =
    !hasArrayData || getAttributeVal(ARRAY_DT_NAME).nonEmpty || getAttributeVal(CN_CLASSIFICATION_SUMMARY).nonEmpty

  def isSeqVarDTValidState: Boolean = !seqvarData.exists || seqvarData.isClassified

  def isSvDTValidState: Boolean = !svData.exists || svData.isClassified

  def deleteBamData(): Unit = dataStore.delete(LPath(BamData.KEY))
  def deleteSeqVarData(): Unit = dataStore.delete(LPath(SeqVarData.KEY))
  def deleteSvData(): Unit = dataStore.delete(LPath(SvData.KEY))
  def deleteHrdData(): Unit = dataStore.delete(LPath(HrdData.KEY))

  /** Removes the array (CN and SNP) and SV data; the seqvar and BAM parts stay. */
  private[core] def deleteCnAndSv(): Unit =
    dataStore.keys("").filterNot(Set(SeqVarData.KEY, BamData.KEY)).foreach(k => dataStore.delete(LPath(k)))
}

object DNASampleData {
  val STATUS = "STATUS"
  val STATUS_MSG = "STATUS_MSG"
  val ERROR = "ERROR"
  val PROCESSED = "PROCESSED"
  val LOADING = "LOADING"
  val YES = "Y"
  val ONCE_PROCESSED = "ONCE_PROCESSED"
  val PROC_END_TIME = "PROC_END_TIME"
  val PROC_END_TIMESTAMP = "PROC_END_TIMESTAMP"
  val ARRAY_PROC_VERSION = "ARRAY_PROC_VERSION"
  val FP_PRCNT_DISCARDED = "FP_PRCNT_DISCARDED"
  val ANALYSIS_PROCESS_PRCT_DISCARDED = "ANALYSIS_PROCESS_PRCT_DISCARDED"
  val QUALITY = "QUALITY"
  val SNP_QUALITY = "SNP_QUALITY"
  val ESTIMATED_GENDER = "ESTIMATED_GENDER"
  val DATATYPE = "DATATYPE"
  val DATA_TYPE_VERSION = "DATA_TYPE_VERSION"
  val MANUFACTURER = "MANUFACTURER"
  val PLATFORM = "PLATFORM"
  val ORG = "ORG"
  val BUILD = "BUILD"
  val CAPTURE_BIAS = "CAPTURE_BIAS"
  val REF_GENOTYPE = "REF_GENOTYPE"
  val CREATED_BY = "CREATED_BY"
  val CREATION_START_DATE = "CREATION_START_DATE"
  val CREATION_START_TIMESTAMP = "CREATION_START_TIMESTAMP"
  val WF_STAGE = "WF_STAGE"
  val FILE_PROCESSING_SETTINGS = "FILE_PROCESSING_SETTINGS"
  /** The DNA processing settings (segmentation and calling). */
  val PROCESSING_SETTINGS = "PROCESSING_SETTINGS"
  val PROBES = "PROBES"
  val SNP_PROBES = "SNP_PROBES"
  val RAW_RATIOS = "RAW_RATIOS"
  val RAW_SNPS = "RAW_SNPS"
  val CN_CLASSIFICATION_SUMMARY = "CN_CLASSIFICATION_SUMMARY"
  val SNP_CLASSIFICATION_SUMMARY = "SNP_CLASSIFICATION_SUMMARY"

  private val CREATED = "CREATED"
  private val PENDING = "PENDING"
  private val CREATION_END_DATE = "CREATION_END_DATE"
  private val CREATION_END_TIMESTAMP = "CREATION_END_TIMESTAMP"
  private val SOURCE_FILES = "SOURCE_FILES"
  private val DIPLOID_REGIONS = "DIPLOID_REGIONS"
  private val ARRAY_DT_NAME = "ARRAY_DT_NAME"
  private val CALLS = "CALLS"
  private val SNP_CALLS = "SNP_CALLS"
  private val ANEUSOMY_CALLS = "ANEUSOMY_CALLS"

  private def header(value: Format[_]) = Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> value)

  /** Probe and segment values, kept at float precision. */
  val doubleHeader: Header = header(new FloatFormat)
  val intHeader: Header = header(new IntFormat)
  val stringHeader: Header = header(new StringFormat)

  /** A call's length in base pairs. */
  val lengthFunction: Tuple => Long = r => r.i(1).toLong - r.i(0) + 1

  /**
   * Sums length over the calls of each call value (column 2), then renames each (value, sum) with
   * rename.
   */
  def mapCalls(calls: GenomeData, length: Tuple => Long, rename: (Int, Long) => (String, String)): Map[String, String] =
    calls.chroms.values.flatMap(_.rows).groupBy(_.i(2)).map { case (value, rows) => rename(value, rows.map(length).sum) }

  /** The total length, in base pairs, where calls of a and calls of b overlap on the same chromosome. */
  def overlappingCallLength(a: GenomeData, b: GenomeData): Double =
    (for ((chrom, ta) <- a.chroms.toSeq; tb <- b.chroms.get(chrom).toSeq; ra <- ta.rows; rb <- tb.rows)
      yield math.max(0L, math.min(ra.i(1), rb.i(1)).toLong - math.max(ra.i(0), rb.i(0)) + 1)).sum.toDouble
}

/**
 * The blob form of tables: JSON text holding the header (name and column type of each column) and
 * the table's natural form, or for a GenomeData a map from chromosome to that form.
 */
private[core] object StoredTables {
  private val formats = Map[String, () => Format[_]]("int" -> (() => new IntFormat), "float" -> (() => new FloatFormat),
    "double" -> (() => new DoubleFormat), "string" -> (() => new StringFormat))

  def bytes(o: Outputable): Array[Byte] = {
    val in = o.toStreamable().inputStream()
    try in.readAllBytes() finally o.release()
  }

  def write(gd: GenomeData): Array[Byte] = write(gd.header, gd.chroms)

  def write(t: Tbl): Array[Byte] = write(t.header, t)

  private def write(header: Header, data: Any): Array[Byte] = {
    val kinds = header.formats.map(f => f.getClass.getSimpleName.stripSuffix("Format").toLowerCase)
    IData.toIData(Map("header" -> header.names.zip(kinds).map(c => Vector(c._1, c._2)), "data" -> data)).toString.getBytes("UTF-8")
  }

  private def read(bytes: Array[Byte]): (Header, Any) = {
    val m = IData.fromJson(new String(bytes, "UTF-8")).natural.asInstanceOf[Map[String, Any]]
    val cols = m("header").asInstanceOf[IndexedSeq[IndexedSeq[String]]]
    (Header(cols.map(c => c(0) -> formats(c(1))())), m("data"))
  }

  def readGenomeData(bytes: Array[Byte]): GenomeData = {
    val (header, data) = read(bytes)
    GenomeData.fromAnyData(header, data).get
  }
}
