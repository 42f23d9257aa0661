package bd.domainentities.core

import java.io.{File, InputStream}

import scala.collection.JavaConverters._
import scala.collection.mutable

import bd.collections.genome.GenomeData
import bd.collections.primitive.{IntFormat, StringFormat}
import bd.collections.tbl.{Header, TblBuilder, Tuple}
import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, IData, LPath}
import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition, IAEReader}
import com.google.gson.Gson
import legacy.bd.util.CompletionException

/** Attributes, blobs and tables of one part of the DNA data, under the key of the part. */
abstract class DNASamplePart(ds: DataStore, key: String) {
  protected def path(elems: String*): LPath = LPath(key +: elems: _*)

  def exists: Boolean = ds.exists(path())

  protected def attr(name: String): String = ds.attributes(path()).getOrElse(name, "")

  protected def setAttrs(attrs: (String, String)*): Unit = ds.updateAttributes(path(), attrs.toMap)

  protected def putFile(name: String, file: File): Unit = ds.putFile(path(name), file)

  protected def put(name: String, bytes: Array[Byte]): Unit = ds.put(path(name), bytes)

  protected def stream(name: String): Option[Outputable] = ds.stream(path(name))

  def storeClassificationsSummaryMap(summary: Map[String, Int]): Unit =
    setAttrs(DNASamplePart.SUMMARY -> IData.toIData(summary).toString)

  protected def setDecisionTreeName(name: String): Unit = setAttrs(DNASamplePart.DT_NAME -> name)

  /** Classified by a rule or as a summary. */
  private[core] def isClassified: Boolean = attr(DNASamplePart.DT_NAME).nonEmpty || attr(DNASamplePart.SUMMARY).nonEmpty
}

private object DNASamplePart {
  val SUMMARY = "CLASSIFICATION_SUMMARY"
  val DT_NAME = "DT_NAME"
  val EVENTS = "events"
}

/** The sequence-variant part: its source file (by URI), setting, events and their classification. */
class SeqVarData(ds: DataStore) extends DNASamplePart(ds, SeqVarData.KEY) {
  import SeqVarData._

  def create(srcFile: DbURI, dataType: String, settingName: String): Unit =
    setAttrs(SRC_FILE -> srcFile.uri, DATA_TYPE -> dataType, SETTING_NAME -> settingName)

  def getSrcFileURI: DbURI = DbURI(attr(SRC_FILE))
  def getDataTypeName: String = attr(DATA_TYPE)
  def getSettingName: String = attr(SETTING_NAME)
  def updateSettingName(name: String): Unit = setAttrs(SETTING_NAME -> name)
  def storeSetting(file: File): Unit = putFile(SETTING, file)
  def streamSetting: Option[Outputable] = stream(SETTING)

  /** The gzip JSON positions of the variants. */
  def storeEvents(file: File): Unit = putFile(DNASamplePart.EVENTS, file)

  /** The stored positions; none when no events are stored. */
  def retrieveEvents(exclusionStrategy: IAEExclusionStrategy): mutable.Buffer[IAEPosition] =
    stream(DNASamplePart.EVENTS).map { o =>
      try IAEReader.readPositions(o.toStreamable().inputStream(), exclusionStrategy).asScala finally o.release()
    }.getOrElse(mutable.Buffer())

  def storeNotesClassif(gd: GenomeData): Unit = put(NOTES_CLASSIF, StoredTables.write(gd))
  def updateSeqVarDecisionTreeName(name: String): Unit = setDecisionTreeName(name)
  def updateSeqVarProcVersion(version: String): Unit = setAttrs(PROC_VERSION -> version)
  def saveNirvanaHeader(header: NirvanaHeader): Unit = put(NIRVANA_HEADER, new Gson().toJson(header).getBytes("UTF-8"))
}

object SeqVarData {
  private[core] val KEY = "seqvar"
  private val SRC_FILE = "SRC_FILE"
  private val DATA_TYPE = "DATA_TYPE"
  private val SETTING_NAME = "SETTING_NAME"
  private val PROC_VERSION = "PROC_VERSION"
  private val SETTING = "setting"
  private val NOTES_CLASSIF = "notesClassif"
  private val NIRVANA_HEADER = "nirvanaHeader"

  /** The columns of the variants' notes and classifications, the flag stored as text. */
  val EXT_HEADER: Header = Header("start" -> new IntFormat, "end" -> new IntFormat) ++
    Header(Seq("id", "classification", "interpretation", "acmg", "note", "reported", "author", "date")
      .map(_ -> new StringFormat).toIndexedSeq)

  case class SeqVarNotesClassifTuple(start: Int, end: Int, id: String, classif: String, interpretation: String,
                                     acmg: String, note: String, reported: Boolean, author: String, date: String)
    extends Tuple {
    def apply(i: Int): Any = productElement(i)
    def length: Int = productArity
  }
}

/** The structural-variant part: its source file, events and their classification. */
class SvData(ds: DataStore) extends DNASamplePart(ds, SvData.KEY) {
  import SvData._

  /** The SV file is the one already stored at src (a file key, or a key holding one file). */
  def create(src: LPath, svDataType: String): Unit = setAttrs(SRC_PATH -> src.toString, DATA_TYPE -> svDataType)

  def create(file: File, svDataType: String): Unit = {
    putFile(FILE, file)
    create(path(FILE), svDataType)
  }

  def streamSvFile(): Option[Outputable] = {
    val src = LPath.toLPath(attr(SRC_PATH))
    ds.stream(src).orElse(ds.subDataStore(src).keys("").headOption.flatMap(k => ds.stream(src ++ Seq(k))))
  }

  /** The gzip JSON SV events. */
  def storeEvents(file: File): Unit = putFile(DNASamplePart.EVENTS, file)

  def eventsStream: InputStream =
    stream(DNASamplePart.EVENTS).getOrElse(throw new CompletionException("No SV events stored")).toStreamable().inputStream()

  def storeSvExtension(tuples: Iterator[SvTuple]): Unit = {
    val builder = new TblBuilder(EXT_HEADER)
    tuples.foreach(builder.add)
    put(EXTENSION, StoredTables.write(builder.extract()))
  }

  def updateSvDecisionTreeName(name: String): Unit = setDecisionTreeName(name)
}

object SvData {
  private[core] val KEY = "sv"
  private val SRC_PATH = "SRC_PATH"
  private val DATA_TYPE = "DATA_TYPE"
  private val FILE = "file"
  private val EXTENSION = "extension"

  private val EXT_HEADER = Header(Seq("uuid", "id", "classification", "interpretation", "description", "reported", "author")
    .map(_ -> new StringFormat).toIndexedSeq)

  /** One classified SV event, by its UUID; the flag is stored as text. */
  case class SvTuple(uuid: String, id: String, classification: String, interpretation: String, description: String,
                     reported: Boolean, author: String) extends Tuple {
    def apply(i: Int): Any = productElement(i)
    def length: Int = productArity
  }
}

/** The BAM part: the BAM file's URI, processing options and statistics, and its read depth. */
class BamData(ds: DataStore) extends DNASamplePart(ds, BamData.KEY) {
  import BamData._

  var fileDbURI: Option[DbURI] = Some(attr(FILE_URI)).filter(_.nonEmpty).map(DbURI)
  var processingStats: Map[String, Any] = Map()

  def saveBamFileURI(): Unit = setAttrs(FILE_URI -> fileDbURI.map(_.uri).orNull)

  def alternateProcessing: Boolean = attr(ALTERNATE_PROCESSING) == "true"

  /** The statistics become the attributes of the stats key, as text. */
  def saveProcessingStats(): Unit = ds.updateAttributes(path(STATS), processingStats.map { case (k, v) => k -> String.valueOf(v) })

  /** The read-depth bins are stored under the readDepth key of the part. */
  def hasBAMReadDepth: Boolean = ds.exists(path(READ_DEPTH))
}

object BamData {
  private[core] val KEY = "bam"
  private val FILE_URI = "FILE_URI"
  private val ALTERNATE_PROCESSING = "ALTERNATE_PROCESSING"
  private val STATS = "stats"
  private val READ_DEPTH = "readDepth"
}

/** The genomic-scar (HRD) results: %GLOH and the LST, LOH and TAI parts. */
class HrdData(ds: DataStore) {
  val lstData = new HrdScoreData(ds, HrdData.KEY, "lst")
  val lohData = new HrdScoreData(ds, HrdData.KEY, "loh")
  val taiData = new HrdScoreData(ds, HrdData.KEY, "tai")

  def savePercentGLOH(percent: Double): Unit = ds.updateAttributes(LPath(HrdData.KEY), Map("PERCENT_GLOH" -> percent.toString))
}

object HrdData {
  private[core] val KEY = "hrd"
}

/** One HRD measure: its parameters and score (attributes), merged calls and breakpoints (tables). */
class HrdScoreData(ds: DataStore, hrdKey: String, name: String) {
  private val path = LPath(hrdKey, name)

  def saveParams(minSize: Double, maxGap: Double): Unit =
    ds.updateAttributes(path, Map("MIN_SIZE" -> minSize.toString, "MAX_GAP" -> maxGap.toString))

  def saveScore(score: Double): Unit = ds.updateAttributes(path, Map("SCORE" -> score.toString))

  def storeMergedCalls(calls: GenomeData): Unit = ds.put(path ++ Seq("calls"), StoredTables.write(calls))

  def storeBreakpoints(breakpoints: GenomeData): Unit = ds.put(path ++ Seq("breakpoints"), StoredTables.write(breakpoints))
}
