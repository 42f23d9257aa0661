package legacy.bd.nexcommon.io

import java.io.{BufferedReader, IOException, InputStream, InputStreamReader, UncheckedIOException}

import scala.collection.JavaConverters._

import bd.common.util.StringUtil.stripQuotes
import legacy.bd.io.TabbedIO

/**
 * A tab-delimited table read as one key/value map per line. The subclass reads the header from in
 * and sets index (column name to position); the remaining lines are the rows.
 *
 * @param id names the stream in error messages
 */
abstract class AbstractDelimitedKeyValueStream(stream: InputStream, id: String) {
  protected val in = new BufferedReader(new InputStreamReader(stream))
  protected var index: java.util.Map[String, Integer] = _

  /** The named columns missing from the header. */
  def absentColumns(columns: String*): java.util.List[String] = columns.filterNot(index.containsKey).asJava

  /** Each remaining non-blank line as a map from column name to cell (quotes stripped). */
  def iterator: java.util.Iterator[java.util.Map[String, String]] = {
    val columns = index.asScala.toSeq
    Iterator.continually(readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).map { line =>
      val cells = stripQuotes(TabbedIO.split(line))
      columns.collect { case (name, i) if i < cells.length => name -> cells(i) }.toMap.asJava
    }.asJava
  }

  private def readLine(): String =
    try in.readLine() catch { case e: IOException => throw new UncheckedIOException(s"Reading $id failed", e) }

  def close(): Unit = in.close()
}
