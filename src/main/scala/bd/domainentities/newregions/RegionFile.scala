package bd.domainentities.newregions

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.io.TabbedTblIO
import bd.collections.tbl.{Header, SubTuple}
import bd.dbentities.core.{DataStore, LPath}

/**
 * A region list kept as a tab-separated file: a header line, then chromosome, start, end and the
 * optional columns (see RegionList.columnOrders).
 */
class RegionFile(store: DataStore, organism: String, build: String, name: String)
  extends RegionList(organism, build, name) {

  /** None when the file is gone; rows sorted by position when sorted is true, else in file order. */
  def retrieveGenomeData(sorted: Boolean): Option[GenomeData] = store.stream(LPath(name)).map { o =>
    val in = o.toStreamable().reader()
    try {
      val it = TabbedTblIO.read(in)
      val builder = new GenomeDataBuilder(Header(it.header.namesAndTypes.tail))
      for (r <- it.iter) builder.add(r.s(0), new SubTuple(r, 1, r.length - 1))
      if (sorted) builder.extract() else builder.extractUnsorted()
    } finally in.close()
  }
}
