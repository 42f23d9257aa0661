/*
 * Estimates what fraction of cells carries each called aberration, separately for copy-number and
 * SNP calls, and can flag each region as mosaic by comparing that fraction to a threshold. In
 * execute, the first element of each input pair feeds the copy-number path and the second feeds
 * the SNP path. One calculator, built from platform settings and all converted genomes, serves
 * both paths. Results go into Option fields, which storeResults later writes to the DNA sample
 * data, so execute must run first.
 */
package bd.nexus.operations

import java.util.logging.Logger

import scala.collection.JavaConversions._

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import bd.nexus.datatype.FileProcessingTypes
import bd.nexus.operations.MosaicCaller._
import bd.nexus.TblValuedRegionConverter
import legacy.bd.cgh.model.ValuedRegionList
import legacy.bd.cgh.model.ValuedRegionLists
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.ValuedRegions
import legacy.bd.cgh.model.OrganismInfo
import bd.nexus.SampleDataConverter

class AberrantCellFractionMosaicOp(val thresh: Double, val shouldCallMosaics: Boolean) extends MosaicCaller {

  def execute(sample: Sample,
           probes: (GenomeData, GenomeData),
           calls: (GenomeData, GenomeData),
           segs: (GenomeData, GenomeData),
           org: OrganismInfo) = {
    Logger.getLogger(this.getClass().getName()).info("Aberrant Cell Fraction and Mosaic Analysis")

    val platform = sample.dnaData.getAttributeVal(DNASampleData.DATATYPE)

    // A path runs only when its probes, segments and calls are all non-null and non-empty;
    // otherwise its result fields stay unset.
    val shouldCn = allExists(probes._1, segs._1, calls._1)
    val shouldSnp = allExists(probes._2, segs._2, calls._2)

    // Option turns a null GenomeData into None, so conversion still happens when one data type is
    // absent.
    val cnVG = SampleDataConverter.convertToDoubleValuedGenome(org, Option(probes._1))
    val snpVG = SampleDataConverter.convertToDoubleValuedGenome(org, Option(probes._2))    

    val bafSegVG = SampleDataConverter.convertToDoubleValuedGenome(org, Option(segs._2))

    val cnCallVG = new ValuedGenome(org, SampleDataConverter.calls(org, Option(calls._1)))
    val snpCallVG = new ValuedGenome(org, SampleDataConverter.calls(org, Option(calls._2)))

    // The scale, control ploidy and ignore-BAF flag all derive from the sample's DATATYPE
    // attribute.
    val calc = new ProcessingAberrantCellFractionCalculator(org,
        sample.gender,
        sample.controlGender,
        probeScale(platform),
        controlPloidy(platform),
        shouldIgnoreBaf(platform),
        cnVG,
        snpVG,
        bafSegVG,
        cnCallVG)

    if (shouldCn) {
      val fractionsVr = calcAberrantFractionCn(cnCallVG, calc, org)
      aberrantCellFractionCn = Some(TblValuedRegionConverter.convert(fractionsVr))

      // Mosaic calls reuse the fraction list just computed, so they cover exactly the same
      // regions.
      if (shouldCallMosaics) {
         mosaicCn = Some(TblValuedRegionConverter.convert(callMosaics(fractionsVr, thresh, org)))
         }
    }

    if (shouldSnp) {
      val fractionsVr = calcAberrantFractionSnp(snpCallVG, calc, org)
      aberrantCellFractionBaf = Some(TblValuedRegionConverter.convert(fractionsVr))

      if (shouldCallMosaics) { 
        mosaicSnp = Some(TblValuedRegionConverter.convert(callMosaics(fractionsVr, thresh, org)))
        }
    }
  }

  /**
   * Only results set by execute are stored; a skipped path leaves its Option empty, so nothing is
   * written for it.
   */
  def storeResults(dnaData: DNASampleData) = {
    aberrantCellFractionCn foreach { dnaData.storeAberrantCnFractions(_) }
    aberrantCellFractionBaf foreach { dnaData.storeAberrantSnpFractions(_) }
    mosaicCn foreach { dnaData.storeCnMosaics(_) }
    mosaicSnp foreach { dnaData.storeSnpMosaics(_) }
  }
  
  /**
   * Walks chromosomes in order and extracts probe midpoints and values once per chromosome. Each
   * call region on that chromosome then reuses those arrays and yields one fraction on the same
   * region.
   */
  private def calcAberrantFractionCn(vg : ValuedGenome[java.lang.Integer], calc : AberrantCellFractionCalculator, org : OrganismInfo) : ValuedRegionList[java.lang.Double] = {
    val result = ValuedRegionLists.create[java.lang.Double](org)

    for (chr <- vg.orderedChromosomes) {
      val chrCallVr = vg.get(chr)
      val chrProbeMids = calc.extractProbeMidpointsInt(chr)
      val chrProbeVals = calc.extractProbeValuesDouble(chr)

      for (x <- chrCallVr) {
        val r = x.getRegion
        val fraction = calc.calculateCNEventFraction(r, x.getValue(), chrProbeMids, chrProbeVals)
        result.add(ValuedRegions.create(r, fraction))
      }
    }

    result.extract()
  }

  /**
   * Unlike the copy-number path, this path needs no per-chromosome probe arrays, so it iterates
   * all regions directly.
   */
  private def calcAberrantFractionSnp(vg : ValuedGenome[java.lang.Integer], calc : AberrantCellFractionCalculator, org : OrganismInfo) = {
    val result = ValuedRegionLists.create[java.lang.Double](org)
    for (x <- vg.allRegions) {
      val r = x.getRegion
      val fraction = calc.calculateSnpEventFraction(r, x.getValue())
      result.add(ValuedRegions.create(r, fraction))
    }

    result.extract()
  }

  private def callMosaics(fractions : ValuedRegionList[java.lang.Double], thresh : Double, org : OrganismInfo) = {
    val result = ValuedRegionLists.create[Integer](org)
    // With thresh 0.8, a fraction of 0.5 gives YES_MOSAIC, while 0.8 or 0.9 gives NO_MOSAIC, since
    // the comparison is strict.
    for (x <- fractions) {
      // NaN fractions get NIL; fractions below the threshold count as mosaic
      val rv = if (x.getValue().isNaN()) NIL
              else if (x.getValue() < thresh) YES_MOSAIC
              else NO_MOSAIC

      result.add(ValuedRegions.create(x.getRegion, rv))
    }

    result.extract()
  }

  private def probeScale(platform : String) =
    FileProcessingTypes.getFileProcessingTypeOrThrow(platform).gammaForPlatform()

  private def controlPloidy(platform : String) =
    ControlPloidy.fromFileType(platform)

  private def shouldIgnoreBaf(platform : String) =
    AberrantCellFractionCalculator.shouldIgnoreBaf(platform)

  /**
   * With no arguments, forall returns true.
   */
  private def allExists(datas: GenomeData*) = {
    datas.forall(genomeDataExists(_))
  }
  private def genomeDataExists(g: GenomeData) = {
    // The null test comes first, so size is never called on null.
    g != null && g.size != 0
  }

}
