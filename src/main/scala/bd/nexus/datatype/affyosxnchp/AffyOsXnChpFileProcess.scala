/*
 * Loads OncoScan probe and SNP values for a sample through AffyOncoScanV3Loader, drops chromosome
 * Y from female samples, saves each non-empty set into the sample's DNA data and returns both as
 * float region data. An empty set becomes null in removeFemaleChrY, so run skips saving it and
 * puts null in that slot of the returned pair.
 */
package bd.nexus.datatype.affyosxnchp

import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.cgh.model.ValuedRegionList
import bd.domainentities.core.DNASampleData
import bd.nexus.readers.AffyOncoScanV3Loader
import bd.nexus.TblValuedRegionConverter
import bd.nexus.process.FileProcess
import bd.domainentities.core.Sample
import bd.LegacyImplicits.tripleImplicit
import legacy.bd.cgh.ValuedGenome
import bd.collections.genome.GenomeData

class AffyOsXnChpFileProcess(logRatioColumn: String) extends FileProcess {

  def run(sample: Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData) = {

    val loader = new AffyOncoScanV3Loader(sample, logRatioColumn)

    val probesAndSnps: (ValuedGenome[Double], ValuedGenome[Double], ValuedGenome[Double]) = loader.loadProbes(orgInfo)
    // Probes are the first element of the loaded triple and SNPs the second; each is filtered on
    // its own.
    val probes = removeFemaleChrY(probesAndSnps._1, sample)
    val snps = removeFemaleChrY(probesAndSnps._2, sample)

    if (probes != null) saveValuedGenome(sample, probes, DNASampleData.PROBES)
    if (snps != null) saveValuedGenome(sample, snps, DNASampleData.SNP_PROBES)

    (if (probes == null) null else TblValuedRegionConverter.fromDoubleAsFloat(probes.allRegions()),
      if (snps == null) null else TblValuedRegionConverter.fromDoubleAsFloat(snps.allRegions()))
  }

  override def discardedPercent(): Float = 0.0f

  /**
   * Remove ChrY, if present, from female samples. Returns null for an empty genome.
   */
  private def removeFemaleChrY(vg: ValuedGenome[Double], sample: Sample): ValuedGenome[Double] = {
    // The size test comes before the gender test, so an empty genome gives null for male and
    // female samples alike.
    if (vg.size == 0)
      null
    else if (sample.isFemale) {
      // A TreeMap keeps the remaining chromosomes ordered by their number key.
      val withoutY = new java.util.TreeMap[Integer, ValuedRegionList[Double]]()
      val iter = vg.availableChromosomes.iterator
      while (iter.hasNext) {
        val ind = iter.next
        val chromosomeByNumber = vg.getOrganism.getChromosomeByNumber(ind)
        // The chromosome is matched through the organism's name for its number, not by the number
        // itself.
        if (chromosomeByNumber != "chrY") {
          withoutY.put(ind, vg.get(ind))
        }
      }
      new ValuedGenome[Double](vg.getOrganism, withoutY)
    } else {
      vg
    }
  }

}
