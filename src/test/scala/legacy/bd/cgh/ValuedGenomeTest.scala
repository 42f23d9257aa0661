/*
 * Builds a ValuedGenome from regions added out of order, then checks that they are grouped by
 * chromosome index and sorted by start. It also checks lookup by name, by index, across the whole
 * genome and by overlap.
 */
package legacy.bd.cgh

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.model.ValuedRegionLists

class ValuedGenomeTest {

  private def spans(regions: java.lang.Iterable[ValuedRegion[String]]) =
    regions.asScala.map(r => (r.chromosome, r.start, r.getValue)).toList

  @Test def splitsByChromosomeInIndexAndStartOrder(): Unit = {
    val builder = ValuedRegionLists.create[String](organism)
    // Index 22 is chrX in TestOrganism, so only chr1 and chrX get regions.
    for ((c, s, v) <- Seq((22, 50, "x1"), (0, 30, "a2"), (22, 10, "x0"), (0, 10, "a0"), (0, 10, "a1")))
      builder.add(ValuedRegions.create(organism, c, s, s + 5, v))
    val vg = new ValuedGenome(builder.extract())

    assertEquals(5, vg.size)
    assertEquals(Seq(0, 22), vg.availableChromosomes.asScala.toSeq.map(_.intValue))
    assertArrayEquals(Array[AnyRef]("chr1", "chrX"), vg.orderedChromosomes().asInstanceOf[Array[AnyRef]])
    // a0 and a1 share start 10 and keep the order they were added in.
    assertEquals(List((0, 10, "a0"), (0, 10, "a1"), (0, 30, "a2")), spans(vg.get("chr1")))
    assertEquals(List("a0", "a1", "a2", "x0", "x1"), spans(vg.allRegions).map(_._3))
    assertTrue(vg.get(5).isEmpty)
    // a0 and a1 end at 15, so only a2, which spans 30 to 35, reaches the query that starts at 35.
    assertEquals(List("a2"), spans(vg.getOverlapping(new ChromosomeRegion(organism, 0, 35, 100))).map(_._3))
  }
}
