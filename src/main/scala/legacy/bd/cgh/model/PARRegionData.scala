package legacy.bd.cgh.model

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}

/**
 * The pseudoautosomal regions of chrX and chrY in the organism's build (none for other builds).
 */
class PARRegionData(organism: OrganismInfo) {
  private val pars: Map[String, Seq[(Int, Int)]] = PARRegionData.byBuild.getOrElse(organism.build, Map())

  def isPARChromosome(chrom: String): Boolean = pars.contains(chrom)

  /**
   * Whether start..end lies wholly inside one PAR.
   */
  def isPARRegion(chrom: String, start: Double, end: Double): Boolean =
    pars.getOrElse(chrom, Nil).exists { case (s, e) => s <= start && end <= e }

  /**
   * start..end cut at the PAR boundaries, so that each piece lies wholly inside or outside a PAR.
   */
  def splitRangeIntoPARAndNonPARRegions(chrom: String, start: Double, end: Double): java.util.List[ChromosomeRegion] = {
    // a cut at c ends one piece at c and starts the next at c + 1
    val cuts = pars.getOrElse(chrom, Nil).flatMap { case (s, e) => Seq(s - 1.0, e.toDouble) }.filter(c => start <= c && c < end).sorted
    val index = organism.getChromosomeIndex(chrom)
    ((start +: cuts.map(_ + 1)) zip (cuts :+ end)).map { case (s, e) => new ChromosomeRegion(organism, index, s, e) }.asJava
  }

  /**
   * Each region on a PAR chromosome split as above, the pieces keeping the region's value.
   */
  def splitIntoPARAndNonPARRegions[T](regions: ValuedRegionList[T]): ValuedRegionList[T] = {
    val builder = ValuedRegionLists.create[T](organism, regions.size)
    for (vr <- regions.asScala) {
      val chrom = vr.getRegion.chromName
      if (isPARChromosome(chrom))
        splitRangeIntoPARAndNonPARRegions(chrom, vr.start, vr.end).asScala.foreach(r => builder.add(ValuedRegions.create(r, vr.getValue)))
      else builder.add(vr)
    }
    builder.extract()
  }
}

object PARRegionData {
  // PAR1 and PAR2 of the public GRCh37 (hg19) and GRCh38 (hg38) assemblies
  private val byBuild = Map(
    "hg19" -> Map("chrX" -> Seq((60001, 2699520), (154931044, 155260560)),
                  "chrY" -> Seq((10001, 2649520), (59034050, 59363566))),
    "hg38" -> Map("chrX" -> Seq((10001, 2781479), (155701383, 156030895)),
                  "chrY" -> Seq((10001, 2781479), (56887903, 57217415))))
}
