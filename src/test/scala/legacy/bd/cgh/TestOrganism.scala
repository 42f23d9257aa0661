package legacy.bd.cgh

import scala.collection.JavaConverters._

import legacy.bd.cgh.model.{CanonicalGeneTranscriptData, ChromosomeInfo, OrganismInfo}

/**
 * A made-up hg19 human with 10 Mbp chromosomes, centromeres at 3 Mbp, and two genes on chr2.
 */
object TestOrganism {
  val names: Seq[String] = (1 to 22).map("chr" + _) ++ Seq("chrX", "chrY")

  val organism = new OrganismInfo("Human", "hg19",
    names.map(n => new ChromosomeInfo(n, 10000000, 3000000, false)).toArray,
    Seq(Array("chr2", "1000", "2000", "GENE1"), Array("chr2", "5000", "9000", "GENE2"), Array("chrUn", "1", "9", "GENE3")).asJava,
    Seq[Array[String]]().asJava, new CanonicalGeneTranscriptData(Map()), false)
}
