package bd.nexus.io

import java.io.BufferedReader

import bd.collections.tbl.{TblIterator, Tuple}
import bd.common.util.Counter
import legacy.bd.cgh.model.OrganismInfo

/**
 * A tabular array-file parser: read gives the raw table, toStandard its rows as (chromosome,
 * start, end, value[, baf]) for the rows kept, with a counter of the raw rows pulled.
 */
trait DataFileParser extends LocationHeader {
  def read(in: BufferedReader): TblIterator

  def toStandard(org: OrganismInfo, iter: TblIterator, keep: Tuple => Boolean): (TblIterator, Counter)
}
