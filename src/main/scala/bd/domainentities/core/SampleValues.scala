package bd.domainentities.core

import bd.dbentities.core.IData

/** A note on a region. */
case class Note(text: String, author: String, date: String)

object Note {
  def toMap(note: Note): Map[String, Any] = Map("text" -> note.text, "author" -> note.author, "date" -> note.date)

  /** Reads the JSON array of notes that IData writes; "" gives none. */
  def parseNotes(json: String): Array[Note] =
    if (json.isEmpty) Array()
    else IData.fromJson(json).natural.asInstanceOf[IndexedSeq[Map[String, Any]]]
      .map(m => Note(m("text").toString, m("author").toString, m("date").toString)).toArray
}

/** The host's name for an NGS file. */
case class DbURI(uri: String)

/**
 * The header of a Nirvana annotation output, as read by Gson from its JSON; dataVersion ends with the
 * version of the supplementary annotations (e.g. "91.26.45").
 */
class NirvanaHeader(val annotator: String, val dataVersion: String, val dataSources: java.util.List[NirvanaHeader.DataSource])

object NirvanaHeader {
  case class DataSource(name: String, version: String)
}

/** The roles of a sample's raw files. */
object DNAFileType extends Enumeration {
  val File, Experiment, Control = Value
}

object WorkflowStage {
  val NOT_REVIEWED = "Not Reviewed"
  val UNDER_REVIEW = "Under Review"
}

object EventClassificationSummary {
  val UNCLASSIFIED = "Unclassified"
}

/** The organism resource files with telomere and centromere positions. */
object ExtraChromStructure {
  val TELOMERES_FILE = "telomeres.txt"
  val CENTROMERES_FILE = "centromeres.txt"
}
