package bd.collections.tbl.io

import java.io.BufferedReader

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, SeqTuple, TblIterator}

/**
 * Reads tab-separated text as rows of String cells. Blank lines are skipped and short lines are
 * padded with "".
 */
object TabbedTblIO {
  /**
   * The first line holds the column names.
   */
  def read(in: BufferedReader): TblIterator = read(in.readLine().split("\t").toIndexedSeq, in)

  /**
   * The header line was already read by the caller.
   */
  def read(names: IndexedSeq[String], in: BufferedReader): TblIterator = {
    val header = new Header(names, names.map(_ => new StringFormat))
    val lines = Iterator.continually(in.readLine()).takeWhile(_ != null).filter(!_.isEmpty)
    new TblIterator(header, lines.map(l => new SeqTuple(l.split("\t", -1).padTo(names.size, ""))))
  }
}
