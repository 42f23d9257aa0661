package legacy.bd.nexus.process

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.model.Gender
import legacy.bd.cgh.model.Gender.{Female, Male}

class SegmentCallerTest {
  // high gain, gain, loss, big loss, male sex chr big loss, 0:2, 1:1, 2:1, 2:2, 3:1, 4:1
  private def caller(selector: NormalizationSelector) =
    new SimpleSegmentCaller(0.6, 0.2, -0.2, -1.0, -1.5, -1.8, 0.3, 0.25, -0.3, 1.2, 1.7, selector)

  private val autosome = new ChromosomeRegion(organism, 0, 1000, 2000)
  private val x = new ChromosomeRegion(organism, 22, 5000000, 6000000)
  private val xPar = new ChromosomeRegion(organism, 22, 100000, 200000)
  private val y = new ChromosomeRegion(organism, 23, 5000000, 6000000)

  private def calls(c: SegmentCallAlgorithm, reg: ChromosomeRegion, sample: Gender, control: Gender, values: Double*) =
    values.map(c.call(_, reg, sample, control, organism)).toList

  @Test def thresholdsCallByTheRegionsCopiesInSampleAndControl(): Unit = {
    val standard = caller(AbstractSegmentCaller.standardNormalizationSelector)
    // 2:2: big loss, loss, gain and high gain, each from its threshold on
    assertEquals(List(-2, -1, -1, 0, 0, 1, 1, 2, 0), calls(standard, autosome, Female, Female, -1.0, -0.99, -0.2, -0.19, 0.19, 0.2, 0.59, 0.6, Double.NaN))
    assertEquals(List(-2, 1), calls(standard, xPar, Male, Female, -1.0, 0.2))
    // 1:1 (male against male): big loss, 2:1 gain, 3:1 high gain
    assertEquals(List(-2, 0, 1, 2), calls(standard, x, Male, Male, -1.5, -1.49, 0.25, 1.2))
    assertEquals(List(-2, 1), calls(standard, y, Male, Male, -1.5, 0.25))
    // 1:2 (male against female): 0:2 big loss, 2:2 gain, high gain from the autosomal gain
    assertEquals(List(-2, 0, 1, 2), calls(standard, x, Male, Female, -1.8, -1.0, -0.3, 0.2))
    // 2:1 (female against male): big loss, 1:1 loss, 3:1 gain, 4:1 high gain
    assertEquals(List(-2, -1, 0, 1, 2), calls(standard, x, Female, Male, -1.5, 0.3, 1.0, 1.2, 1.7))
    assertEquals(List(0, 0), calls(standard, y, Female, Male, -3.0, 3.0))
    // Affymetrix style: against the sample's own gender; self-reference: against two copies
    assertEquals(List(0, 1), calls(caller(AbstractSegmentCaller.affyNormalizationSelector), x, Male, Female, 0.2, 0.25))
    assertEquals(List(0, 1), calls(caller(new SrNormalizationSelector(false)), xPar, Male, null, -1.0, -0.3))
    assertEquals(List(-1), calls(caller(new SrNormalizationSelector(true)), xPar, Male, null, -0.5))

    val mosaic = new MosaicSegmentCaller(0.6, 0.2, -0.2, -1.0, -1.5, -1.8, 0.3, 0.25, -0.3, 1.2, 1.7, null, 1.0, 0.2)
    // 2 × 2^0.15 = 2.22 copies: a mosaic gain; 2 × 2^0.1 = 2.14: none
    assertEquals(List(1, 0, 1), calls(mosaic, autosome, Female, Female, 0.15, 0.1, 0.2))
    assertTrue(mosaic.isMosaic(0.15, autosome, Female, Female, organism))

    val shown = standard.callThresholds(organism, Male, Female)
    assertEquals(List("2:2", "1:2"), (0 until shown.size).map(shown.get(_).get("Context")).toList)
    assertEquals("0.2", shown.get(0).get("Gain"))
    assertEquals("-1.8", shown.get(1).get("Homozygous Loss"))
  }
}
