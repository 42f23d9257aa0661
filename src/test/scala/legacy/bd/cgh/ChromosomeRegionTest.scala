/*
 * Checks ChromosomeRegion on the test organism, using zero-based chromosome indices. It covers
 * inclusive overlap limited to one chromosome, name lookup and text parsing, the global organism
 * that ValuedRegions uses, and splitting of chrX ranges at PAR bounds.
 */
package legacy.bd.cgh

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.TestOrganism.organism

class ChromosomeRegionTest {

  @Test def overlapIsInclusiveAndOnOneChromosome(): Unit = {
    val r = new ChromosomeRegion(organism, 0, 100, 200)
    // Sharing only position 200 counts as overlap. Starting at 201 does not, and neither does an
    // equal range on index 1.
    assertTrue(r.overlaps(new ChromosomeRegion(organism, 0, 200, 300)))
    assertTrue(r.overlaps(new ChromosomeRegion(organism, 0, 150, 160)))
    assertFalse(r.overlaps(new ChromosomeRegion(organism, 0, 201, 300)))
    assertFalse(r.overlaps(new ChromosomeRegion(organism, 1, 100, 200)))
  }

  @Test def namesComeFromTheOrganismByZeroBasedIndex(): Unit = {
    assertEquals("chr1", new ChromosomeRegion(organism, 0, 1, 2).chromName)
    assertEquals("chrX", new ChromosomeRegion(organism, 22, 1, 2).chromName)
    // Commas in the positions are accepted, and chrY is index 23.
    val r = ChromosomeRegion.create(organism, "chrY:52,131,426-52,314,365")
    assertEquals((23, 52131426, 52314365), (r.chromosome, r.start, r.end))
    // Text that does not parse, or a chromosome the organism lacks, yields null, whereas
    // chrToIndexWithCheck throws DataCheckException.
    assertNull(ChromosomeRegion.create(organism, "1.0"))
    assertNull(ChromosomeRegion.create(organism, "chrM", 1.0, 2.0))
    assertEquals(21, ChromosomeRegion.chrToIndexWithCheck(organism, "chr22"))
    try {
      ChromosomeRegion.chrToIndexWithCheck(organism, "chrMT")
      fail()
    } catch {
      case _: legacy.bd.util.DataCheckException =>
    }
  }

  @Test def regionsWithoutOrganismTakeTheGlobalOne(): Unit = {
    ChromosomeRegion.setOrganism(organism)
    // Index 2 names chr3. The organism is reset to null in finally so that no later test sees it.
    try assertEquals("chr3", ValuedRegions.create(2, 1.4, 1.6, "v").getRegion.chromName)
    finally ChromosomeRegion.setOrganism(null)
  }

  @Test def parRegionsSplitAtTheirBoundaries(): Unit = {
    val par = organism.getPARRegionData
    val pieces = par.splitRangeIntoPARAndNonPARRegions("chrX", 1, 3000000).asScala.map(r => (r.start, r.end))
    // The middle piece, 60001-2699520, is PAR; the first and last pieces are not.
    assertEquals(Seq((1, 60000), (60001, 2699520), (2699521, 3000000)), pieces)
    assertEquals(Seq(false, true, false), pieces.map { case (s, e) => par.isPARRegion("chrX", s, e) })
    assertFalse(par.isPARChromosome("chr1"))
  }
}
