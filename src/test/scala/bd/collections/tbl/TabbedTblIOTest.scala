/*
 * Reads tab-separated text with TabbedTblIO and maps its rows into a genome table. It checks the
 * header names, that the mapping runs only when the result is consumed, and how a blank line, a
 * dropped row and an unparsable number come through.
 */
package bd.collections.tbl

import java.io.{BufferedReader, StringReader}

import bd.collections.genome.GenomeData
import bd.collections.tbl.io.TabbedTblIO
import org.junit.Assert._
import org.junit.Test

class TabbedTblIOTest {
  @Test def readsHeaderAndRowsAndFlatMapTableFiltersLazily(): Unit = {
    val text = "chrom\tpos\tratio\nchr2\t30\t0.5\n\nchr1\t20\tx\nchrZ\t10\t1.5\n"
    val in = TabbedTblIO.read(new BufferedReader(new StringReader(text)))
    assertEquals(IndexedSeq("chrom", "pos", "ratio"), in.header.names)

    var pulled = 0
    val standard = in.flatMapTable(GenomeData.locationHeader("chromosome", "start", "end") :+ (("value", in.header.formats(2)))) { row =>
      pulled += 1
      // end is pos + 1, so chr1 gives 20 and 21; the chrZ row maps to None and is dropped.
      if (row.s(0) == "chrZ") None else Some(Tuple(row.s(0), row.i(1), row.d(1) + 1, row.f(2)))
    }
    assertEquals(0, pulled)

    val gd = GenomeData.create(standard)
    // Three data rows reach the function, so the blank line is never passed to it.
    assertEquals(3, pulled)
    assertEquals(Set("chr1", "chr2"), gd.chroms.keySet)
    assertEquals(Seq(20, 21), (0 to 1).map(gd.chroms("chr1").rows(0).i))
    assertEquals(Seq("0.5"), gd.chroms("chr2").rows.map(_.s(2)))
    assertTrue(gd.chroms("chr1").rows(0).f(2).isNaN)
  }
}
