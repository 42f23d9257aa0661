package bd.nexus.io.affycel

import java.io.{File, IOException}
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets.{US_ASCII, UTF_16BE}

/**
 * An Affymetrix AGCC ("Calvin") generic data file, big-endian: file header (magic 59, version,
 * group count, first group position), the generic data header (with its parent headers), then
 * data groups of data sets, each a table of fixed-width rows.
 */
class CalvinFile(file: File) {
  private val buf: ByteBuffer = {
    val ch = FileChannel.open(file.toPath)
    try ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size) finally ch.close()
  }
  if (buf.get(0) != CalvinFile.Magic) throw new IOException(file.getName + " is not an AGCC file")
  buf.position(10)

  /** The header parameters as text, those of the file's own header before its parents'. */
  val params: Map[String, String] = header().reverse.toMap

  lazy val dataSets: Seq[CalvinDataSet] = {
    var group = buf.getInt(6)
    (0 until buf.getInt(2)).flatMap { _ =>
      var set = buf.getInt(group + 4)
      val sets = (0 until buf.getInt(group + 8)).map { _ =>
        val (dataAt, next) = (buf.getInt(set), buf.getInt(set + 4))
        buf.position(set + 8)
        set = next
        dataSet(dataAt)
      }
      group = buf.getInt(group)
      sets
    }
  }

  def dataSet(name: String): Option[CalvinDataSet] = dataSets.find(_.name == name)

  private def header(): Seq[(String, String)] = {
    string(US_ASCII, 1); string(US_ASCII, 1); string(UTF_16BE, 2); string(UTF_16BE, 2)
    val own = parameters()
    own ++ (0 until buf.getInt).flatMap(_ => header())
  }

  private def parameters(): Seq[(String, String)] = (0 until buf.getInt).map { _ =>
    val name = string(UTF_16BE, 2)
    val value = new Array[Byte](buf.getInt)
    buf.get(value)
    name -> CalvinFile.text(ByteBuffer.wrap(value), string(UTF_16BE, 2))
  }

  private def dataSet(dataAt: Int): CalvinDataSet = {
    val name = string(UTF_16BE, 2)
    parameters()
    val columns = (0 until buf.getInt).map(_ => (string(UTF_16BE, 2), buf.get.toInt, buf.getInt))
    new CalvinDataSet(name, columns, buf.getInt, buf.duplicate().position(dataAt).slice())
  }

  private def string(cs: java.nio.charset.Charset, width: Int): String = {
    val b = new Array[Byte](buf.getInt * width)
    buf.get(b)
    new String(b, cs)
  }
}

/** A data set: columns (name, type, byte size) and rows of fixed width from the start of data. */
class CalvinDataSet(val name: String, columns: IndexedSeq[(String, Int, Int)], val rows: Int, data: ByteBuffer) {
  private val offsets = columns.scanLeft(0)(_ + _._3)
  private val width = offsets.last

  def columnNames: IndexedSeq[String] = columns.map(_._1)

  /** The cells of a column as Int, Long, Float or String by the column's type. */
  def column(colName: String): IndexedSeq[Any] = {
    val c = columnNames.indexOf(colName)
    (0 until rows).map { r =>
      val at = r * width + offsets(c)
      columns(c)._2 match {
        case 0 => data.get(at).toInt
        case 1 => data.get(at) & 0xff
        case 2 => data.getShort(at).toInt
        case 3 => data.getShort(at) & 0xffff
        case 4 => data.getInt(at)
        case 5 => data.getInt(at) & 0xffffffffL
        case 6 => data.getFloat(at)
        case 7 => new String(bytes(at + 4, data.getInt(at)), US_ASCII)
        case _ => new String(bytes(at + 4, 2 * data.getInt(at)), UTF_16BE)
      }
    }
  }

  private def bytes(at: Int, n: Int) = {
    val b = new Array[Byte](n)
    data.duplicate().position(at).get(b)
    b
  }
}

object CalvinFile {
  val Magic: Byte = 59

  /** A parameter value by its MIME type: text (null padding dropped) or a number. */
  private def text(v: ByteBuffer, mime: String): String = mime match {
    case "text/plain" => new String(v.array, UTF_16BE).replace("\u0000", "")
    case "text/ascii" => new String(v.array, US_ASCII).replace("\u0000", "")
    case "text/x-calvin-float" => v.getFloat(0).toString
    case t if t.startsWith("text/x-calvin-integer") || t.startsWith("text/x-calvin-unsigned-integer") =>
      BigInt(v.array.take(4)).toString
    case _ => ""
  }
}
