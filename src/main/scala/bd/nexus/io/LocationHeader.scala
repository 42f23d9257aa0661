package bd.nexus.io

import bd.collections.genome.GenomeData
import bd.collections.tbl.Header

/** The location columns of standard rows: chromosome (text), start and end (int). */
trait LocationHeader {
  def locationHeader: Header = GenomeData.locationHeader("chromosome", "start", "end")
}
