package bd.dbentities

import java.io.IOException
import java.util.Locale

import bd.dbentities.core.ResourceStore

import scala.collection.JavaConverters._

/**
 * Event constants kept as resource files on the host: tab-separated lines, blank lines and lines
 * starting with "#" skipped.
 */
object EventConstants {
  private val DIR = "EventConstants"
  /** name, value */
  private val SEQVAR_EVENT_TYPES_FILE: String = DIR + "/SeqVarEventTypes.tsv"
  /** name, display name and, for an in-silico prediction, its predictor */
  private val SEQVAR_CONSEQUENCES_FILE: String = DIR + "/SeqVarConsequences.tsv"
  /** parameter name, value */
  private val HRD_PARAMETERS_FILE: String = DIR + "/HrdParameters.tsv"

  def getSeqVarEventTypes(rs: ResourceStore): Seq[SeqVarEvent] =
    rows(rs, SEQVAR_EVENT_TYPES_FILE).map(r => SeqVarEvent(r(0), r(1).trim.toInt))

  def getSeqVarConsequences(rs: ResourceStore): Seq[SeqVarConsequence] =
    rows(rs, SEQVAR_CONSEQUENCES_FILE).map(r => SeqVarConsequence(r(0), r(1), r.lift(2).filter(_.nonEmpty)))

  def getHrdParameters(rs: ResourceStore): scala.collection.Map[String, String] =
    rows(rs, HRD_PARAMETERS_FILE).map(r => r(0) -> r(1).trim).toMap

  /** The canonical key of an SV event-type name, e.g. INTRACHR_FUSION -> intrachr_fusion. */
  def normalize(eventType: String): String = eventType.toLowerCase(Locale.ROOT)

  private def rows(rs: ResourceStore, path: String): Seq[Array[String]] = {
    val in = rs.stream(path).getOrElse(throw new IOException(s"Resource $path not found on the Server."))
      .toStreamable().reader()
    try in.lines.iterator.asScala.filter(l => l.trim.nonEmpty && !l.startsWith("#")).map(_.split("\t")).toVector
    finally in.close()
  }
}
