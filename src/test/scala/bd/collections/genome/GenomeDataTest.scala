/*
 * Checks GenomeDataBuilder and GenomeData. Rows added per chromosome in any order come out grouped
 * by chromosome, sorted by start through extract and in insertion order through extractUnsorted.
 * Values take the header's column formats, and the data rebuilt from its natural form matches.
 */
package bd.collections.genome

import bd.collections.primitive.{FloatFormat, IntFormat}
import bd.collections.tbl.{Header, Tuple}
import org.junit.Assert._
import org.junit.Test

class GenomeDataTest {
  private def header = Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new FloatFormat)

  private def builder = {
    val b = new GenomeDataBuilder(header)
    // This chr1 row gives doubles for the integer columns and a fourth value that the three-column
    // header has no place for.
    b.add("chr1", Tuple(200.0, 300.0, 0.1, 9.5))
    b.add("chr2", Tuple(5, 6, 1.0))
    b.add("chr1", Tuple(100, 150, 0.2))
    b
  }

  private def starts(gd: GenomeData, chrom: String) = gd.chroms(chrom).rows.map(_.i(0))

  @Test def extractGroupsPerChromosomeAndSortsWhileUnsortedKeepsOrder(): Unit = {
    val sorted = builder.extract()
    assertEquals(Set("chr1", "chr2"), sorted.chroms.keySet)
    assertEquals(3, sorted.size())
    assertEquals(Seq(100, 200), starts(sorted, "chr1"))
    // builder is a def, so each call makes a fresh builder; the unsorted extract keeps 200 ahead
    // of 100.
    assertEquals(Seq(200, 100), starts(builder.extractUnsorted(), "chr1"))
  }

  @Test def valuesTakeTheColumnFormatAndExtraValuesAreIgnored(): Unit = {
    val row = builder.extractUnsorted().chroms("chr1").rows(0)
    assertEquals(3, row.length)
    assertEquals(200, row(0))
    // 0.1 is stored as a Float and widens to 0.10000000149011612, so the delta can be zero.
    assertEquals(0.10000000149011612, row.d(2), 0.0)
    assertEquals(IndexedSeq(0.1f, 0.2f), builder.extract().chroms("chr1").col[Float](2).reverse)
  }

  @Test def naturalFormRebuildsTheData(): Unit = {
    val gd = builder.extract()
    val natural = gd.chroms.map { case (c, t) => (c, t.natural.map(_.map(v => v.toString.toDouble))) }
    val back = GenomeData.fromAnyData(header, Some(natural)).get
    assertEquals(Seq(100, 200), starts(back, "chr1"))
    assertEquals(0.2f, back.chroms("chr1").rows(0).f(2), 0f)
    assertEquals(None, GenomeData.fromAnyData(header, "no table"))
  }
}
